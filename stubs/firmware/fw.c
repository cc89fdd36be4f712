/*
 * Stands in for a board running FreeRTOS (V7/V8 era). It declares the
 * kernel's data under FreeRTOS's names, builds the kernel state at start-up
 * with a few small list helpers, then loops as the scheduler tick, calling
 * xTaskIncrementTick() once per tick (a debugger's breakpoint stops there).
 */

#define configMAX_PRIORITIES		5
#define configMAX_TASK_NAME_LEN		16
#define configQUEUE_REGISTRY_SIZE	8
#define tskSTACK_FILL_BYTE			0xa5
#define portMAX_DELAY				0xffffffffUL
#define portBASE_TYPE				long
#define pdFALSE						0
#define pdTRUE						1
#define NULL						((void *)0)

typedef unsigned long portTickType;
typedef unsigned long portSTACK_TYPE;
typedef void *xQueueHandle;
typedef void *xTimerHandle;
typedef void (*tmrTIMER_CALLBACK)(xTimerHandle xTimer);

/* list.h */
typedef struct xLIST_ITEM {
	portTickType xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
	void *pvOwner;
	void *pvContainer;
} xListItem;

typedef struct xMINI_LIST_ITEM {
	portTickType xItemValue;
	struct xLIST_ITEM *pxNext;
	struct xLIST_ITEM *pxPrevious;
} xMiniListItem;

typedef struct xLIST {
	volatile unsigned portBASE_TYPE uxNumberOfItems;
	xListItem *pxIndex;
	xMiniListItem xListEnd;
} xList;

/* tasks.c, in the order of V7.6 */
typedef struct tskTaskControlBlock {
	volatile portSTACK_TYPE *pxTopOfStack;
	xListItem xGenericListItem;
	xListItem xEventListItem;
	unsigned portBASE_TYPE uxPriority;
	portSTACK_TYPE *pxStack;
	signed char pcTaskName[configMAX_TASK_NAME_LEN];
	unsigned portBASE_TYPE uxTCBNumber;
	unsigned portBASE_TYPE uxBasePriority;
	unsigned portBASE_TYPE uxMutexesHeld;
	unsigned long ulRunTimeCounter;
} tskTCB;

/* queue.c */
typedef struct QueueDefinition {
	signed char *pcHead;
	signed char *pcTail;
	signed char *pcWriteTo;
	signed char *pcReadFrom;
	xList xTasksWaitingToSend;
	xList xTasksWaitingToReceive;
	volatile unsigned portBASE_TYPE uxMessagesWaiting;
	unsigned portBASE_TYPE uxLength;
	unsigned portBASE_TYPE uxItemSize;
	volatile signed portBASE_TYPE xRxLock;
	volatile signed portBASE_TYPE xTxLock;
} xQUEUE;

typedef struct QUEUE_REGISTRY_ITEM {
	signed char *pcQueueName;
	xQueueHandle xHandle;
} xQueueRegistryItem;

/* timers.c */
typedef struct tmrTimerControl {
	const char *pcTimerName;
	xListItem xTimerListItem;
	portTickType xTimerPeriodInTicks;
	unsigned portBASE_TYPE uxAutoReload;
	void *pvTimerID;
	tmrTIMER_CALLBACK pxCallbackFunction;
} xTIMER;

/* The kernel's data. */
tskTCB * volatile pxCurrentTCB = NULL;
xQueueRegistryItem xQueueRegistry[configQUEUE_REGISTRY_SIZE];
static xList pxReadyTasksLists[configMAX_PRIORITIES];
static xList xDelayedTaskList1, xDelayedTaskList2;
static xList xPendingReadyList, xTasksWaitingTermination, xSuspendedTaskList;
static xList xActiveTimerList1, xActiveTimerList2;
static volatile portTickType xTickCount;
static unsigned portBASE_TYPE uxTaskNumber, uxSliceTicks;
static unsigned long ulTotalRunTime;

/* The application's tasks, stacks, queues and timers. */
static tskTCB xIdleTCB, xControlTCB, xSensorTCB, xUartRxTCB, xLoggerTCB, xCommsTCB, xCleanupTCB;
static portSTACK_TYPE uxIdleStack[64], uxControlStack[128], uxSensorStack[96], uxUartRxStack[80];
static portSTACK_TYPE uxLoggerStack[112], uxCommsStack[72], uxCleanupStack[64];
static xQUEUE xRxQueue, xTxQueue, xCmdQueue;
static signed char cRxStorage[8 * 1], cTxStorage[4 * 16], cCmdStorage[5 * 4];

/* list.c: circular lists closed by xListEnd. */
static void vListInitialise(xList *pxList)
{
	pxList->pxIndex = (xListItem *)&pxList->xListEnd;
	pxList->xListEnd.xItemValue = portMAX_DELAY;
	pxList->xListEnd.pxNext = (xListItem *)&pxList->xListEnd;
	pxList->xListEnd.pxPrevious = (xListItem *)&pxList->xListEnd;
	pxList->uxNumberOfItems = 0;
}

static void vListInsertEnd(xList *pxList, xListItem *pxNewListItem)
{
	xListItem *pxIndex = pxList->pxIndex;

	pxNewListItem->pxNext = pxIndex;
	pxNewListItem->pxPrevious = pxIndex->pxPrevious;
	pxIndex->pxPrevious->pxNext = pxNewListItem;
	pxIndex->pxPrevious = pxNewListItem;
	pxNewListItem->pvContainer = pxList;
	pxList->uxNumberOfItems++;
}

static unsigned portBASE_TYPE uxListRemove(xListItem *pxItemToRemove)
{
	xList *pxList = (xList *)pxItemToRemove->pvContainer;

	pxItemToRemove->pxNext->pxPrevious = pxItemToRemove->pxPrevious;
	pxItemToRemove->pxPrevious->pxNext = pxItemToRemove->pxNext;
	if (pxList->pxIndex == pxItemToRemove)
		pxList->pxIndex = pxItemToRemove->pxPrevious;
	pxItemToRemove->pvContainer = NULL;
	return --pxList->uxNumberOfItems;
}

/* Marks the top ulDepth words of a stack as used; stacks grow down. */
static void prvUseStack(tskTCB *pxTCB, unsigned long ulWords, unsigned long ulDepth)
{
	unsigned long ul;

	for (ul = 1; ul <= ulDepth; ul++)
		pxTCB->pxStack[ulWords - ul] = 0x20000000UL | (ul << 4);
	/* The saved context sits a few words above the deepest use so far. */
	pxTCB->pxTopOfStack = &pxTCB->pxStack[ulWords - ulDepth + 4];
}

static void prvInitialiseTask(tskTCB *pxTCB, const char *pcName, unsigned long uxPriority,
		portSTACK_TYPE *pxStack, unsigned long ulWords, unsigned long ulDepth)
{
	unsigned long ul;

	for (ul = 0; ul < ulWords; ul++)
		pxStack[ul] = tskSTACK_FILL_BYTE * 0x01010101UL;
	for (ul = 0; ul < configMAX_TASK_NAME_LEN - 1 && pcName[ul] != '\0'; ul++)
		pxTCB->pcTaskName[ul] = (signed char)pcName[ul];
	pxTCB->pxStack = pxStack;
	pxTCB->uxPriority = uxPriority;
	pxTCB->uxBasePriority = uxPriority;
	pxTCB->uxTCBNumber = ++uxTaskNumber;
	pxTCB->xGenericListItem.pvOwner = pxTCB;
	pxTCB->xEventListItem.pvOwner = pxTCB;
	pxTCB->xEventListItem.xItemValue = configMAX_PRIORITIES - uxPriority;
	prvUseStack(pxTCB, ulWords, ulDepth);
}

/* A task blocked on a queue: its state list and the queue's list. */
static void prvBlockOnQueue(tskTCB *pxTCB, xList *pxStateList, xList *pxEventList)
{
	vListInsertEnd(pxStateList, &pxTCB->xGenericListItem);
	vListInsertEnd(pxEventList, &pxTCB->xEventListItem);
}

static void prvInitialiseQueue(xQUEUE *pxQueue, signed char *pcStorage, unsigned long ulLength,
		unsigned long ulItemSize, int iSlot, const char *pcName)
{
	pxQueue->pcHead = pcStorage;
	pxQueue->pcTail = pcStorage + ulLength * ulItemSize;
	pxQueue->pcWriteTo = pcStorage;
	pxQueue->pcReadFrom = pcStorage + (ulLength - 1) * ulItemSize;
	pxQueue->uxLength = ulLength;
	pxQueue->uxItemSize = ulItemSize;
	pxQueue->xRxLock = -1;
	pxQueue->xTxLock = -1;
	vListInitialise(&pxQueue->xTasksWaitingToSend);
	vListInitialise(&pxQueue->xTasksWaitingToReceive);
	xQueueRegistry[iSlot].pcQueueName = (signed char *)pcName;
	xQueueRegistry[iSlot].xHandle = pxQueue;
}

/* Send and receive move the write or read position on by one item. */
static void prvQueueSend(xQUEUE *pxQueue)
{
	if (pxQueue->uxMessagesWaiting >= pxQueue->uxLength)
		return;
	pxQueue->pcWriteTo[0] = (signed char)xTickCount;
	pxQueue->pcWriteTo += pxQueue->uxItemSize;
	if (pxQueue->pcWriteTo >= pxQueue->pcTail)
		pxQueue->pcWriteTo = pxQueue->pcHead;
	pxQueue->uxMessagesWaiting++;
}

static void prvQueueReceive(xQUEUE *pxQueue)
{
	if (pxQueue->uxMessagesWaiting == 0)
		return;
	pxQueue->pcReadFrom += pxQueue->uxItemSize;
	if (pxQueue->pcReadFrom >= pxQueue->pcTail)
		pxQueue->pcReadFrom = pxQueue->pcHead;
	pxQueue->uxMessagesWaiting--;
}

static void prvLedTimerCallback(xTimerHandle xTimer)
{
	(void)xTimer;
}

static void prvWatchdogCallback(xTimerHandle xTimer)
{
	(void)xTimer;
}

/* Timers: name, list item (expiry time, owner), period, auto-reload, ID, callback. */
static xTIMER xLedTimer = { "LedTimer", { 500, NULL, NULL, &xLedTimer, NULL },
		500, 1, (void *)1, prvLedTimerCallback };
static xTIMER xWatchdogTimer = { "Watchdog", { 2000, NULL, NULL, &xWatchdogTimer, NULL },
		2000, 0, (void *)2, prvWatchdogCallback };

static void prvInitialiseKernel(void)
{
	int i;

	for (i = 0; i < configMAX_PRIORITIES; i++)
		vListInitialise(&pxReadyTasksLists[i]);
	vListInitialise(&xDelayedTaskList1);
	vListInitialise(&xDelayedTaskList2);
	vListInitialise(&xPendingReadyList);
	vListInitialise(&xTasksWaitingTermination);
	vListInitialise(&xSuspendedTaskList);
	vListInitialise(&xActiveTimerList1);
	vListInitialise(&xActiveTimerList2);

	prvInitialiseQueue(&xRxQueue, cRxStorage, 8, 1, 0, "RxQueue");
	prvInitialiseQueue(&xTxQueue, cTxStorage, 4, 16, 1, "TxQueue");
	prvInitialiseQueue(&xCmdQueue, cCmdStorage, 5, 4, 2, "CmdQueue");

	/* Ready: IDLE at 0; Control at base 1, raised to 2 by priority inheritance. */
	prvInitialiseTask(&xIdleTCB, "IDLE", 0, uxIdleStack, 64, 14);
	vListInsertEnd(&pxReadyTasksLists[0], &xIdleTCB.xGenericListItem);
	prvInitialiseTask(&xControlTCB, "Control", 1, uxControlStack, 128, 24);
	xControlTCB.uxPriority = 2;
	xControlTCB.uxMutexesHeld = 1;
	vListInsertEnd(&pxReadyTasksLists[2], &xControlTCB.xGenericListItem);

	/* Delayed lists are kept in wake-time order: UartRx (500) before Sensor (1200). */
	prvInitialiseTask(&xUartRxTCB, "UartRx", 4, uxUartRxStack, 80, 20);
	xUartRxTCB.xGenericListItem.xItemValue = 500;
	prvBlockOnQueue(&xUartRxTCB, &xDelayedTaskList1, &xRxQueue.xTasksWaitingToReceive);
	prvInitialiseTask(&xSensorTCB, "Sensor", 3, uxSensorStack, 96, 30);
	xSensorTCB.xGenericListItem.xItemValue = 1200;
	vListInsertEnd(&xDelayedTaskList1, &xSensorTCB.xGenericListItem);

	/* Logger waits for ever for room in the full TxQueue. */
	prvInitialiseTask(&xLoggerTCB, "Logger", 1, uxLoggerStack, 112, 40);
	for (i = 0; i < 4; i++)
		prvQueueSend(&xTxQueue);
	prvBlockOnQueue(&xLoggerTCB, &xSuspendedTaskList, &xTxQueue.xTasksWaitingToSend);

	/* Suspended; and deleted but not yet freed by the idle task. */
	prvInitialiseTask(&xCommsTCB, "Comms", 2, uxCommsStack, 72, 18);
	vListInsertEnd(&xSuspendedTaskList, &xCommsTCB.xGenericListItem);
	prvInitialiseTask(&xCleanupTCB, "Cleanup", 1, uxCleanupStack, 64, 12);
	vListInsertEnd(&xTasksWaitingTermination, &xCleanupTCB.xGenericListItem);

	vListInsertEnd(&xActiveTimerList1, &xLedTimer.xTimerListItem);
	vListInsertEnd(&xActiveTimerList1, &xWatchdogTimer.xTimerListItem);

	pxCurrentTCB = &xControlTCB;
}

/* Counts a tick, charges it to the running task; every third asks for a switch. */
portBASE_TYPE xTaskIncrementTick(void)
{
	xTickCount++;
	pxCurrentTCB->ulRunTimeCounter += 100;
	ulTotalRunTime += 100;
	if (++uxSliceTicks < 3)
		return pdFALSE;
	uxSliceTicks = 0;
	return pdTRUE;
}

/* Swaps the two ready tasks; the one leaving goes to the back of its list. */
static void vTaskSwitchContext(void)
{
	tskTCB *pxTCB = pxCurrentTCB;

	uxListRemove(&pxTCB->xGenericListItem);
	vListInsertEnd(&pxReadyTasksLists[pxTCB->uxPriority], &pxTCB->xGenericListItem);
	pxCurrentTCB = (pxTCB == &xIdleTCB) ? &xControlTCB : &xIdleTCB;
}

/* While the CPU idles an interrupt posts to CmdQueue; Control takes the
 * commands out, and its stack use grows slowly up to 100 of 128 words. */
static void prvRunCurrentTask(void)
{
	unsigned long ulDepth = 24 + (xTickCount >> 2);

	if (pxCurrentTCB == &xIdleTCB) {
		prvQueueSend(&xCmdQueue);
	} else {
		prvQueueReceive(&xCmdQueue);
		prvUseStack(&xControlTCB, 128, ulDepth > 100 ? 100 : ulDepth);
	}
}

void _start(void)
{
	prvInitialiseKernel();
	for (;;) {
		if (xTaskIncrementTick() != pdFALSE)
			vTaskSwitchContext();
		prvRunCurrentTask();
	}
}
