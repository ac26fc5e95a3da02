/*
 * Writes log lines to standard error, with a stack trace when one is given.
 */
package unnamed;

public final class Log {

	public static void logLine(String text){
		System.err.println( text );
	}
	
	public static void logError(String text, Throwable error){
		System.err.println( text );
		if(error != null){
			error.printStackTrace();
		}
	}

}
