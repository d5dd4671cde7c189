/*
 * An unchecked exception for name import failures, with two subtypes, ParseException and Failure,
 * that callers can catch separately. Each constructor passes its message and cause straight to
 * RuntimeException.
 */
package beldetia.naming.n2s;

public class NameImportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NameImportException() {
		super();
	}

	public NameImportException(String msg) {
		super(msg);
	}

	public NameImportException(Exception e) {
		super(e);
	}

	public NameImportException(String msg, Exception e) {
		super(msg, e);
	}


	public static class ParseException extends NameImportException {

		public ParseException(String message) {
			super(message);
		}
	}


	public static class Failure extends NameImportException {

		public Failure(String message) {
			super(message);
		}

		public Failure(Exception e) {
			super(e);
		}
		
	}
}
