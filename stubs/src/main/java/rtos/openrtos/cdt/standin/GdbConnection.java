// The stand-in's own start of a debug session (in place of CDT's DSF-GDB): a small GDB/MI connection.
package rtos.openrtos.cdt.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * gdb-multiarch over MI: each command gets a token, and the reader thread
 * completes its future with the result record ("^done,...", "^error,...")
 * and queues the "*stopped" records.
 */
final class GdbConnection {
	private static final String sEOF = "EOF";

	private final Process xProcess;
	private final PrintStream xOut;
	private final Map<Integer, CompletableFuture<String>> xPending = new ConcurrentHashMap<>();
	private final BlockingQueue<String> xStopped = new LinkedBlockingQueue<>();
	private final AtomicInteger xNextToken = new AtomicInteger(1);
	private volatile boolean bClosed;

	GdbConnection() throws IOException {
		xProcess = new ProcessBuilder("gdb-multiarch", "--interpreter=mi2", "-q").redirectErrorStream(true).start();
		xOut = new PrintStream(xProcess.getOutputStream(), true, "UTF-8");
		Thread xReader = new Thread(this::vRead, "GDB/MI reader");
		xReader.setDaemon(true);
		xReader.start();
	}

	Process getProcess() {
		return xProcess;
	}

	/** Sends a command from any thread; the future fails when GDB has ended. */
	CompletableFuture<String> xSend(String sCommand) {
		CompletableFuture<String> xAnswer = new CompletableFuture<>();
		int iToken = xNextToken.getAndIncrement();
		xPending.put(iToken, xAnswer);
		xOut.println(iToken + sCommand);
		if (bClosed && xPending.remove(iToken) != null) {
			xAnswer.completeExceptionally(new IOException("GDB has ended"));
		}
		return xAnswer;
	}

	/** Sends a command and waits for the answer; "^error" throws with GDB's message. */
	String sCommand(String sCommand) throws IOException {
		String sAnswer;
		try {
			sAnswer = xSend(sCommand).get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new IOException(sCommand + ": no answer from GDB", e);
		}
		if (sAnswer.startsWith("^error")) {
			throw new IOException(sField(sAnswer, "msg"));
		}
		return sAnswer;
	}

	/** Waits for the "*stopped" record that follows the last "^running". */
	String sWaitStopped(long lTimeoutMs) throws IOException {
		String sRecord = null;
		try {
			sRecord = xStopped.poll(lTimeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// as a time-out
		}
		if (sRecord == null || sRecord == sEOF) {
			throw new IOException(sRecord == null ? "the target did not stop" : "GDB has ended");
		}
		return sRecord;
	}

	private void vRead() {
		try (BufferedReader xIn = new BufferedReader(new InputStreamReader(xProcess.getInputStream(), "UTF-8"))) {
			String sLine;
			while ((sLine = xIn.readLine()) != null) {
				int iDigits = 0;
				while (iDigits < sLine.length() && Character.isDigit(sLine.charAt(iDigits))) {
					iDigits++;
				}
				String sRecord = sLine.substring(iDigits);
				if (sRecord.startsWith("^") && iDigits > 0) {
					if (sRecord.startsWith("^running")) {
						// stops before this are old
						xStopped.clear();
					}
					CompletableFuture<String> xAnswer = xPending.remove(Integer.valueOf(sLine.substring(0, iDigits)));
					if (xAnswer != null) {
						xAnswer.complete(sRecord);
					}
				} else if (sRecord.startsWith("*stopped")) {
					xStopped.add(sRecord);
				}
			}
		} catch (IOException e) {
			// GDB gone
		}
		bClosed = true;
		xStopped.add(sEOF);
		xPending.keySet().forEach(xToken -> {
			CompletableFuture<String> xAnswer = xPending.remove(xToken);
			if (xAnswer != null) {
				xAnswer.completeExceptionally(new IOException("GDB has ended"));
			}
		});
	}

	/** The first NAME="c-string" field of a record, unescaped; null if absent. */
	static String sField(String sRecord, String sName) {
		int iStart = sRecord.indexOf(sName + "=\"");
		while (iStart > 0 && ",{[".indexOf(sRecord.charAt(iStart - 1)) < 0) {
			iStart = sRecord.indexOf(sName + "=\"", iStart + 1);
		}
		if (iStart < 0) {
			return null;
		}
		StringBuilder xValue = new StringBuilder();
		for (int i = iStart + sName.length() + 2; i < sRecord.length() && sRecord.charAt(i) != '"'; i++) {
			char c = sRecord.charAt(i);
			if (c == '\\' && i + 1 < sRecord.length()) {
				c = sRecord.charAt(++i);
				if (c >= '0' && c <= '7' && i + 2 < sRecord.length()) {
					// GDB writes other bytes as three octal digits
					c = (char) Integer.parseInt(sRecord.substring(i, i + 3), 8);
					i += 2;
				} else {
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
				}
			}
			xValue.append(c);
		}
		return xValue.toString();
	}

	/** A text as an MI c-string. */
	static String sQuote(String sText) {
		return "\"" + sText.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
