package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import com.github.markusbernhardt.proxy.ProxySearch;

import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A wrapper for the Proxy Vole (https://github.com/markusbernhardt/proxy-vole) library
 * that provides a ProxySelector for the JVM. Proxy Vole's logging is forwarded
 * to java.util.logging.
 */
class ProxyVoleWrapper {
	/**
	 * Installs the {@link ProxySelector} found by Proxy Vole's default proxy search
	 * as the default ProxySelector of the JVM.
	 */
	static void setup() {
		// The backend is set before the search runs, so messages logged during the search are
		// forwarded.
		com.github.markusbernhardt.proxy.util.Logger.setBackend(new ProxyVoleLogger());
		ProxySearch proxySearch;
		proxySearch = ProxySearch.getDefaultProxySearch();
		ProxySelector proxySelector = proxySearch.getProxySelector();
		// Replaces the JVM-wide default selector, which affects every URL connection in the
		// process.
		ProxySelector.setDefault(proxySelector);		
	}
	
	static class ProxyVoleLogger implements com.github.markusbernhardt.proxy.util.Logger.LogBackEnd {
		@Override
		public boolean isLogginEnabled(com.github.markusbernhardt.proxy.util.Logger.LogLevel level) {
			return log.isLoggable(julLevel(level));
		}

		@Override
		public void log(Class<?> sourceClass, com.github.markusbernhardt.proxy.util.Logger.LogLevel level,
				String message, Object... params) {
			LogRecord logRecord= new LogRecord(julLevel(level), message);
			logRecord.setSourceClassName(sourceClass.getName());
			// Parameters stay attached so java.util.logging formatters can substitute them into
			// the message.
			logRecord.setParameters(params);
			for (Object param: params) {
				// If several parameters are Throwables, the last one becomes the record's thrown.
				if (param instanceof Throwable) {
					logRecord.setThrown((Throwable)param);
				}
			}
			log.log(logRecord);
		}
		
		/**
		 * TRACE maps to FINE and DEBUG to FINER. Unlisted levels become WARNING.
		 */
		private static Level julLevel(com.github.markusbernhardt.proxy.util.Logger.LogLevel logLevel) {
			switch(logLevel) {
			case ERROR: return Level.SEVERE;
			case WARNING: return Level.WARNING;
			case INFO: return Level.CONFIG;
			case TRACE: return Level.FINE;
			case DEBUG: return Level.FINER;
			default: return Level.WARNING;			
			}
		}
	}

	private static final Logger log= LoggingUtil.getLogger(ProxyVoleWrapper.class);
}
