/*
 * Provides named loggers kept in a shared sorted registry, each filtering messages by numeric
 * level and, optionally, by the class name of the calling code. Every public logging method goes
 * through log, which finds the caller's stack frame, applies the filters, formats the text with
 * MessageFormat after replacing arguments with their descriptions, and hands the result to write.
 * Each line carries a timestamp, a padded level marker, the caller's file, class, method and line,
 * and the thread name, followed by a stack trace when an argument is a Throwable.
 */
package raft.karga.core;

import java.io.PrintStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Simple logging class.
 * 
 * Accepts messages at log level and prints to System.out or any other 
 *  PrintStream.
 * <ul>
 * <li>All messages are Strings</li>
 * <li>Log level determines which log messages are written to the log's output</li>
 * <li>Message formatting functions as java.text.MessageFormat</li>
 * </ul>
 */
public class Log {
	private static final boolean enabled = true;

	public static final int SEVERE  = 100;
	public static final int WARNING = 90;
	public static final int INFO    = 80;
	public static final int FINE    = 70;
	/**
	 * ALL has the highest number, so an ALL message passes any level threshold, and a logger set
	 * to ALL accepts every level.
	 */
	public static final int ALL     = 1000;

	/**
	 * Only accept messages that are at or above this level
	 */
	protected int level = WARNING;

	/**
	 * Accept messages according to class name.
	 * Example: "raft.karga.core.*"
	 * 
	 * If levelMatcher is set, class matcher should not be set.
	 */
	protected ClassMatcher classMatcher = null;

	/**
	 * Accept log levels as determined by class.
	 * 
	 * If classMatcher is set, level matcher should not be set.
	 */
	protected LevelMatcher levelMatcher = null;

	private transient PrintStream out = null;

	/**
	 * Registry of loggers by name, shared across threads; access is synchronized on the map
	 * itself.
	 */
	private static SortedMap<String, Log> loggers = new TreeMap<String, Log>();

	public static Log getInstance() {
		return getInstance("");
	}

	/**
	 * Returns the same Log for the same name, creating it on first request with level WARNING and
	 * System.out as output.
	 */
	public static Log getInstance(String name) {
		if (!enabled)
			return new Log();
		synchronized (loggers) {
			Log log = loggers.get(name);
			if (null == log) {
				log = new Log();
				loggers.put(name, log);
			}
			return log;
		}
	}

	protected Log() {
		this(WARNING, null, null, null);
	}

	public Log(int level, ClassMatcher classMatcher, LevelMatcher levelMatcher,
		PrintStream out) {
		this.level        = level;
		this.classMatcher = classMatcher;
		this.levelMatcher = levelMatcher;
		this.out          = (out != null ? out: System.out );
	}

	public void setClassMatcher(ClassMatcher classMatcher) {
		this.classMatcher = classMatcher;
	}

	public void setLevelMatcher(LevelMatcher levelMatcher) {
		this.levelMatcher = levelMatcher;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public void setLevelByName(String levelName) {
		try {
			// Looks up a public static int field by name on the runtime class, e.g. "INFO" gives
			// 80; an unknown name or a field of another type ends in IllegalArgumentException with
			// the cause attached.
			setLevel(this.getClass().getField(levelName).getInt(null));
		} catch (Exception ex) {
			throw new IllegalArgumentException("log level: " + levelName, ex);
		}
	}

	public final void severe(String message) {
		// Depth 3 skips callerFrame, log and this method, so the recorded frame is the code that
		// called severe; this holds because each public method calls log directly.
		log(SEVERE, message, 3, null);
	}

	public final void warning(String message) {
		log(WARNING, message, 3, null);
	}

	public final void info(String message) {
		log(INFO, message, 3, null);
	}

	public final void fine(String message) {
		log(FINE, message, 3, null);
	}

	public final void all(String message) {
		log(ALL, message, 3, null);
	}

	public final void severe(String message, Object... args) {
		log(SEVERE, message, 3, args);
	}

	public final void warning(String message, Object... args) {
		log(WARNING, message, 3, args);
	}

	public final void info(String message, Object... args) {
		log(INFO, message, 3, args);
	}

	public final void fine(String message, Object... args) {
		log(FINE, message, 3, args);
	}

	public final void all(String message, Object ... args) {
		log(ALL, message, 3, args);
	}

	public final void warning(Throwable th) {
		log(WARNING, String.valueOf(th), 3, new Object[] { th } );
	}

	public final void severe(Throwable th) {
		log(SEVERE, String.valueOf(th), 3, new Object[] { th });
	}

	/**
	 * Each non-null argument is replaced by its description in the given array itself, so a
	 * varargs array passed in by the caller is changed.
	 */
	protected Object[] sanitizeArgs(Object[] args) {
		if (null == args)
			return null;

		for (int i = 0; i < args.length; i++) {
			if (null != args[i])
				args[i] = Util.ObjectDescriber.describe(args[i]);
		}

		return args;
	}

	protected final StackTraceElement callerFrame(int depth) {
		Throwable throwable = new Throwable();
		throwable.fillInStackTrace();
		StackTraceElement[] trace = throwable.getStackTrace();
		// A trace shorter than the requested depth falls back to its last frame instead of
		// failing.
		return trace.length > depth ? trace[depth] : 
			trace[trace.length - 1];
	}

	protected void write(int level, String text, Throwable th, 
			StackTraceElement trace, String threadName) {
		String prefix = Util.DateUtil.formatMillis(new Date()) + " ";
		String levelMarker;
		// Each marker is padded to the same width so the message text lines up.
		switch (level) {
			case SEVERE: levelMarker = prefix + " SEVERE : "; break;
			case WARNING: levelMarker = prefix + "WARNING : "; break;
			case INFO: levelMarker = prefix + "   INFO : "; break;
			case FINE: levelMarker = prefix + "   FINE : "; break;
			case ALL: levelMarker = prefix + "    ALL : "; break;
			default: levelMarker = prefix + "UNKNOWN : "; break;
		}

		out.println(levelMarker + text + " [" + trace.getFileName() + ", " + 
			trace.getClassName() + ":" + trace.getMethodName() + " " + 
			trace.getLineNumber() + "] [" + threadName + "]");
		if (null != th)
			th.printStackTrace(out);
	}

	protected final void log(int level, String message, int stackDepth, 
			Object[] args) {
		StackTraceElement trace = callerFrame(stackDepth);

		// A level matcher, when set, decides alone: the logger's level and class matcher are not
		// consulted. Rejections are reported on System.out, not on out.
		if (null != levelMatcher) {
			if (!levelMatcher.accepts(trace.getClassName(), level
					, this.level)) {
				System.out.println(this + " leveled matcher rejected [" + 
					trace.getClassName() + "] level: " + level);
				return;
			}
		} else {
			// Messages below the threshold are dropped unless the logger is at ALL; e.g. at
			// WARNING (90) an INFO (80) message is dropped and SEVERE (100) passes.
			if ((ALL != this.level) && (level < this.level))
				return;
			if ((classMatcher != null) && (!classMatcher.accepts(trace.getClassName()))) {
				System.out.println(this + " matcher rejected [" + 
					trace.getClassName() + "]");
				return;
			}
		}

		// The Throwable is found before sanitizeArgs runs, since that step replaces it with its
		// description.
		Throwable th = findThrowable(args);

		String threadName = Thread.currentThread().getName();

		try {
			args = sanitizeArgs(args);
			// The message is always parsed as a MessageFormat pattern, even with no arguments, so
			// single quotes and braces in the text are treated as pattern syntax.
			message = MessageFormat.format(message, args);
		} catch (Exception ex) {
			ex.printStackTrace();
			// If formatting fails, the pattern and arguments are logged as plain text so the
			// message is not lost.
			message = MessageFormat.format(
				"Exception while formating text [{0}] with [{1}]",
				message, Util.StringHelper.arrayToString(args)
			);
		}
		write(level, message, th, trace, threadName);
	}

	private Throwable findThrowable(Object[] args) {
		if (null == args)
			return null;
		for (int i = 0; i < args.length; i++)
			if (args[i] instanceof Throwable)
				return (Throwable) args[i];
		return null;
	}

	public interface LevelMatcher extends Serializable
	{
		boolean accepts(String clazz, int level, int compareLogLevel);
	}

	public interface ClassMatcher extends Serializable
	{
		boolean accepts(String clazz);
	}
}
