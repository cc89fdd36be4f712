// Stands in for Eclipse CDT (only what the OpenRTOS viewer calls).
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;

/** Formats of values and the formatted value of a context. */
public interface IFormattedValues {
	String NATURAL_FORMAT = "NATURAL.Format";

	/** A value context in a format; its parent is the formatted context. */
	class FormattedValueDMContext implements IDMContext {
		private final IDMContext xParent;
		private final String sFormatId;

		public FormattedValueDMContext(IDMContext parent, String formatId) {
			xParent = parent;
			sFormatId = formatId;
		}

		public String getFormatID() {
			return sFormatId;
		}

		@Override
		public String getSessionId() {
			return xParent.getSessionId();
		}

		@Override
		public IDMContext[] getParents() {
			return new IDMContext[] { xParent };
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			return null;
		}
	}

	class FormattedValueDMData {
		private final String sValue;

		public FormattedValueDMData(String value) {
			sValue = value;
		}

		public String getFormattedValue() {
			return sValue;
		}
	}
}
