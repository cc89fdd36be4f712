// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.datamodel;

/** Walks context parents; a context counts as its own ancestor. */
public class DMContexts {
	public static <V extends IDMContext> V getAncestorOfType(IDMContext ctx, Class<V> ancestorType) {
		if (ctx == null) {
			return null;
		}
		if (ancestorType.isInstance(ctx)) {
			return ancestorType.cast(ctx);
		}
		for (IDMContext xParent : ctx.getParents()) {
			V xFound = getAncestorOfType(xParent, ancestorType);
			if (xFound != null) {
				return xFound;
			}
		}
		return null;
	}

	public static boolean isAncestorOf(IDMContext ctx, IDMContext ancestor) {
		if (ctx == null || ancestor == null) {
			return false;
		}
		if (ctx.equals(ancestor)) {
			return true;
		}
		for (IDMContext xParent : ctx.getParents()) {
			if (isAncestorOf(xParent, ancestor)) {
				return true;
			}
		}
		return false;
	}
}
