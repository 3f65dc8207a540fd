/*
 * Collects general-purpose static helpers and small nested types in one class: string and hex
 * conversion, object description, stream and resource reading, Java serialization, jPCT vector,
 * matrix and model loading, date formatting, command-line token parsing, placeholder substitution,
 * counters, timers and a set of exception types. The TimedIterator family yields values as time is
 * fed in: fixed values, linear ramps and sequences, where SequenceIterator drives its segments
 * through their next and remaining methods and hands over from one segment to the next.
 * CompressedOutputStream and CompressedInputStream share one framing: every block starts with a
 * 16-bit header whose top bit marks deflated data and whose low 15 bits give the payload length.
 * The static helper classes keep no state except DateUtil's shared formatters, which are locked
 * around each use, while the counters, timers, iterators, ArgumentTokens and the stream pair hold
 * mutable per-instance state without synchronization.
 */
package raft.karga.core;

import com.threed.jpct.Loader;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;

public class Util {

	/**
	 * Scans the arguments left to right and returns the first non-null one, e.g. (null, "a", "b")
	 * gives "a"; it returns null when every argument is null or none are given.
	 */
	public static <T> T firstNonNull(T... items) {
		for (T item : items) {
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Null-tolerant equality: two nulls are equal, exactly one null is unequal, and otherwise the
	 * result of a.equals(b) is used.
	 */
	public static <T> boolean equals(T a, T b) {
		if (a == null) {
			return null == b;
		}
		if (b == null) {
			return false;
		}
		return a.equals(b);
	}

	public static final boolean isNearlyEqual(float a, float b, float epsilon) {
	    // The exact check comes first so equal infinities count as equal, where a - b would give
	    // NaN and fail both tolerance tests.
	    if (a == b) return true;
	    // epsilon is first used as an absolute tolerance,
	    // then as a tolerance relative to the larger of a and b
	    float diff = Math.abs(a - b);
	    if (diff < epsilon) return true;
	    // Example: a=1000, b=1000.5, epsilon=0.001 gives diff 0.5, which fails the absolute test
	    // but passes the relative one because 0.5 < |1000.5 * 0.001| = 1.0005.
	    return diff < Math.abs(Math.max(a, b) * epsilon);
	}

	/**
	 * parse color, accepting static colors like 'RED', 'WHITE', etc.<br/>
	 * or
	 * @param colorValue e.g. '255 128 64' or '255, 128, 64' or ...
	 * @throws IllegalArgumentException for unknown / unparseable colorValue
	 */
	public static final Color parseColor(String colorValue) throws Exception {
		try {
			// Reads a public static field of java.awt.Color by its exact name through reflection,
			// so "RED" and "red" both resolve; any failure, including a null or unknown name,
			// falls through to numeric parsing.
			return (Color)Color.class.getField(colorValue).get(null);
		}catch(Exception _e) {
			try {
				// Space, comma, semicolon and colon all separate tokens, so "255, 128, 64" and
				// "255;128;64" give the same three numbers; tokens after the third are ignored.
				StringTokenizer t = new StringTokenizer(colorValue, " ,;:");
				int red = Integer.parseInt(t.nextToken());
				int green = Integer.parseInt(t.nextToken());
				int blue = Integer.parseInt(t.nextToken());
				return new Color(red, green, blue);
			}catch(Exception e) {
				// Too few tokens, non-integer tokens and components outside 0..255, which the
				// Color constructor rejects, all end up as this IllegalArgumentException.
				throw new IllegalArgumentException("couldnt create color from '" + colorValue + "'");
			}
		}
	}


public static final class StringHelper
{
	public static void notImplemented(String msg) {
		// Throws unconditionally with a fixed message; the msg argument is not put into the
		// exception.
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Renders printStackTrace into a string; trimAfter -1 returns it whole, otherwise at most
	 * trimAfter lines are kept and ".." is appended even when nothing was cut, e.g. trimAfter 2 on
	 * a five-line trace gives two lines then "..".
	 */
	public static final String stackTraceOf(Throwable t, int trimAfter)
	{
		if(null == t) return null;
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		if(-1 == trimAfter) return sw.toString();
		try {
			BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
			StringBuilder str = new StringBuilder();
			String line = null; int i = 0;
			// The post-increment compares the count before raising it, so with trimAfter 2 the
			// test passes for i 0 and 1 and fails on the third line.
			while((line = br.readLine()) != null && i++ < trimAfter)
			{
				str.append(line+"\n");
			}
			str.append("..\n");
			return str.toString();
		}catch(IOException e) {
			// Reading a StringReader does not touch external I/O; this fallback returns the
			// untrimmed trace.
			return sw.toString();
		}
	}

	public static final String stackTraceOf(Throwable t)
	{
		return stackTraceOf(t, -1);
	}

	public static final String arrayToString(Object[] array)
	{
		if(null == array) return "null array";
		// Copying into a list reuses List.toString, so {"a", 1} renders as "[a, 1]"; a null array
		// gives the literal "null array".
		List list = new ArrayList();
		for(int i=0; i<array.length; i++)
		{
			list.add(array[i]);
		}
		return list.toString();
	}

	public static final byte[] hexToBytes(String hex)
	{
		// Each byte needs exactly two hex digits, so an odd length is rejected before parsing
		// starts.
		if(0 != hex.length() % 2) throw new NumberFormatException("Buffer size must be even. Current: "+hex.length());

		int size = hex.length() / 2;
		byte[] buf = new byte[size];

		for(int i=0; i<size; i++)
		{
			// Parses each digit pair in base 16, upper or lower case; byteValue keeps the low 8
			// bits, so "FF" becomes -1 and "0aFF" becomes {10, -1}. A pair that is not hex throws
			// NumberFormatException.
			buf[i] = Integer.valueOf(hex.substring(i*2, i*2+2), 16).byteValue();
		}
		return buf;
	}

	public static String bytesToHex(byte[] bytes)
	{
		// Produces two uppercase digits per byte with no separator, e.g. {10, -1} gives "0AFF";
		// the buffer is presized to that exact length.
		StringBuffer sb = new StringBuffer(bytes.length*2);
		for(int i=0; i<bytes.length; i++)
		{
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}

	public static final String byteToHex(byte data)
	{
		char[] hexDigits =
		{
			'0', '1', '2', '3',
			'4', '5', '6', '7',
			'8', '9', 'A', 'B',
			'C', 'D', 'E', 'F'
		};
		// The shift works on the sign-extended byte, so masking with 0x0f is needed: for -1, -1 >>
		// 4 is still -1 and the mask yields 15, giving "FF".
		char[] array = { hexDigits[(data >> 4) & 0x0f], hexDigits[data & 0x0f] };
		return new String(array);
	}

	/**
	 * Only numeric references are decoded: "&#65;&#x42;" becomes "AB". Named entities such as
	 * "&amp;" pass through unchanged, and a number that fails to parse or is no code point
	 * becomes '?'. A code point above U+FFFF becomes a surrogate pair.
	 */
	public static String decodeHtmlEntities(String html)
	{
		if(null==html) return null;

		StringBuffer buf = new StringBuffer();

		// Each pass copies the plain text up to the next "&#" and then decodes through the
		// following ';'.
		for(int index=0; index < html.length(); index++)
		{
			int start = html.indexOf("&#", index);
			if(-1 == start)
			{
				buf.append(html.substring(index, html.length()));
				break;
			}
			else {
				buf.append(html.substring(index, start));
				// index is moved onto the ';', and the loop's index++ resumes right after it; for
				// "a&#65;b" the passes copy "a", decode "65" to 'A', then copy "b".
				index = html.indexOf(";", start);
				if(-1 == index)
				{
					// Without a closing ';' everything from "&#" to the end is copied unchanged
					// and decoding stops.
					buf.append(html.substring(start, html.length()));
					break;
				}
				else {
					String tag = html.substring(start+2, index);
					try {
						int radix=10;
						// Only a lowercase 'x' switches to base 16; "&#X41;" is parsed as decimal,
						// fails and becomes '?'.
						if(tag.trim().charAt(0)=='x')
						{
							radix = 16;
							tag = tag.substring(1, tag.length());
						}

						int val = Integer.parseInt(tag, radix);
						buf.appendCodePoint(val);
					}catch(IllegalArgumentException nfe) {
						buf.append('?');
					}
				}

			}

		}
		return new String(buf);
	}

}


public static class QuadraticSolver
{
	/**
	 * a * x + b = 0
	 */
	public static float solveLinear(float a, float b)
	{
		// With a = 0 the equation is just b = 0: if b is also 0 every x solves it and 0 is
		// returned as one representative, otherwise there is no solution and SolverException is
		// thrown.
		if(0==a)
		{
			if(0==b)
			{
				return 0;
			}else {
				throw new SolverException("a: "+a+", b: "+b);
			}
		}
		// Example: 2x + 4 = 0 gives -4 / 2 = -2.
		return -b/a;
	}
	/**
	 * a * x^2 + b * x + c = 0
	 * might throw no solution exception
	 */
	public static float[] solveQuadratic(float a, float b, float c)
	{
		// A zero a reduces the equation to b*x + c = 0, whose single root is returned twice so
		// callers always receive two entries.
		if(0==a)
		{
			float val = solveLinear(b, c);
			return new float[]{val, val};
		}
		// The discriminant; a negative value means no real roots, reported as SolverException
		// rather than NaN results.
		float sqVal = b*b -4*a*c;
		if(sqVal < 0)
		{
			throw new SolverException("a: "+a+", b: "+b+", c: "+c);
		}
		float sq = (float)Math.sqrt(sqVal);
		// Roots come ordered by the sign of the square root, e.g. a=1, b=-3, c=2 gives
		// discriminant 1 and roots (3-1)/2 = 1 and (3+1)/2 = 2; for negative a the larger root
		// comes first.
		return new float[]
			{
				(-b - sq) / 2 / a,
				(-b + sq) / 2 / a
			};
	}
}


public static class ObjectDescriber
{
	/**
	 * Builds a readable description: arrays list their elements, a few known types get special
	 * formats, and everything else falls back to String.valueOf.
	 */
	public static final String describe(Object object)
	{
		if(null == object) return "null";
		Class clazz = object.getClass();

		if(clazz.isArray())
		{

			// True for every reference component type, nested arrays included, so these go through
			// Arrays.toString(Object[]) and inner arrays print in their default form.
			if(Object.class.isAssignableFrom(clazz.getComponentType()))
			{
				return Arrays.toString((Object[])object);
			}
			// primitive arrays :-/
			else if(clazz.getComponentType().equals(int.class))
			{
				return Arrays.toString((int[])object);
			}
			else if(clazz.getComponentType().equals(float.class))
			{
				return Arrays.toString((float[])object);
			}
			else if(clazz.getComponentType().equals(long.class))
			{
				return Arrays.toString((long[])object);
			}
			else if(clazz.getComponentType().equals(double.class))
			{
				return Arrays.toString((double[])object);
			}
			else if(clazz.getComponentType().equals(short.class))
			{
				return Arrays.toString((short[])object);
			}
			else if(clazz.getComponentType().equals(byte.class))
			{
				return Arrays.toString((byte[])object);
			}
			else if(clazz.getComponentType().equals(char.class))
			{
				return Arrays.toString((char[])object);
			}
			else if(clazz.getComponentType().equals(boolean.class))
			{
				return Arrays.toString((boolean[])object);
			}
			else {
				return String.valueOf(object);
			}
		}

		try {
			// Branch order matters: JInternalFrame and JButton are JComponent subclasses and must
			// be tested before the general JComponent branch, which prints only the class name.
			if(object instanceof File)
			{
				File file = (File) object;
				// getCanonicalPath can throw IOException, which the catch below turns into the
				// String.valueOf fallback.
				return file.getCanonicalPath();
			}
			else if(object instanceof JInternalFrame)
			{
				JInternalFrame jif = (JInternalFrame) object;
				return jif.getClass().getName()+" ("+jif.getTitle()+")";
			}
			else if(object instanceof JButton)
			{
				JButton btn = (JButton) object;
				return btn.getClass().getName()+" ("+btn.getText()+")";
			}
			else if(object instanceof JComponent)
			{
				JComponent cmp = (JComponent) object;
				return cmp.getClass().getName();
			}
			else if(object instanceof SimpleVector)
			{
				SimpleVector vec = (SimpleVector) object;
				// Each coordinate is printed with two decimals in the default locale, e.g. (1,
				// 2.5, -3) becomes "V(1.00, 2.50, -3.00)".
				return MessageFormat.format("V({0,number,0.00}, {1,number,0.00}, {2,number,0.00})", vec.x, vec.y, vec.z);
			}
		}catch(IOException | ArrayStoreException e)
		{
			// let em fall
		}
		// Reached by all types without a special branch and by objects whose special branch threw
		// one of the caught exceptions.
		return String.valueOf(object);
	}
}


public static class StreamUtil
{

	/**
	 * Named values for the closeStream argument of readAll and ResourceLoader.writeObject.
	 */
	public static final boolean CLOSE_STREAM = true;
	public static final boolean KEEP_STREAM = false;
	
	public static byte[] readAll(InputStream in) throws IOException
	{
		return readAll(in, CLOSE_STREAM);
	}
	
	/**
	 * Reads until the stream reports -1, collecting 1024-byte chunks in memory, and closes the
	 * stream in finally only when closeStream is true; KEEP_STREAM leaves closing to the caller,
	 * even when reading fails.
	 */
	public static byte[] readAll(InputStream in, boolean closeStream) throws IOException
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
			int read = 0;
			byte[] chunk = new byte[1024];
			int offset = 0;
		
			while((read = in.read(chunk, offset, chunk.length)) != -1) {
				buffer.write(chunk, offset, read);
			}
		
			return buffer.toByteArray();
		}finally {
			if(closeStream && in != null) {
				in.close();
			}
		}
	}
	
}


public static final class ListUtil
{

	/**
	 * The listOf overloads all return Arrays.asList over a fresh array: set works, but add and
	 * remove throw UnsupportedOperationException.
	 */
	public static final <T> List<T> listOf(T e1)
	{
		return listOfArray(e1);
	}

	public static final <T> List<T> listOf(T e1, T e2)
	{
		return listOfArray(e1, e2);
	}

	public static final <T> List<T> listOf(T e1, T e2, T e3)
	{
		return listOfArray(e1, e2, e3);
	}

	public static final <T> List<T> listOf(T e1, T e2, T e3, T e4)
	{
		return listOfArray(e1, e2, e3, e4);
	}

	public static final <T> List<T> listOf(T e1, T e2, T e3, T e4, T e5)
	{
		return listOfArray(e1, e2, e3, e4, e5);
	}

	private static final <T> List<T> listOfArray(T...items)
	{
		return Arrays.asList(items);
	}

	/**
	 * Copies sliceSize elements starting at startIndex into a new mutable ArrayList, e.g. {a, b,
	 * c, d} with start 1 and size 2 gives [b, c]; a null array gives an empty list and a range
	 * past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static final <T> List<T> sliceOf(T[] items, int startIndex, int sliceSize)
	{
		List<T> slice = new ArrayList<T>();
		if(null != items)
		{
			for(int i=0; i<sliceSize; i++)
			{
				slice.add(items[startIndex+i]);
			}
		}
		return slice;
	}
}

public static final class CollectionUtil
{
	/**
	 * Adds into col itself and returns the same instance so calls can be chained; col must be
	 * modifiable.
	 */
	public static final <T> Collection<T> addAllTo(Collection<T> col, Collection<T> all)
	{
		col.addAll(all);
		return col;
	}

	public static final <T> Collection<T> addAllTo(Collection<T> col, T ...items)
	{
		// The varargs array is wrapped as a list and handed to the collection overload.
		return addAllTo(col, Arrays.asList(items));
	}
}


public static class DateUtil {

	/**
	 * SimpleDateFormat instances are not thread-safe, so every format and parse below locks the
	 * shared instance it uses; all of them use the default locale and time zone.
	 */
	private static final transient SimpleDateFormat millisFormat = new SimpleDateFormat("dd-MMM-yy HH:mm:ss.SSS");
	private static final transient SimpleDateFormat minuteFormat = new SimpleDateFormat("dd-MMM-yy HH:mm");
	private static final transient SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MMM-yy");

	/**
	 * The two numeric patterns are used only for parsing.
	 */
	private static final transient SimpleDateFormat numericMinuteFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	private static final transient SimpleDateFormat numericDayFormat = new SimpleDateFormat("dd-MM-yy");


	public static final String formatMinute(long timeStamp) {
		return formatMinute(new Date(timeStamp));
	}

	public static final String formatMinute(Date timeStamp) {
		synchronized(minuteFormat) {
			return minuteFormat.format(timeStamp);
		}
	}

	public static final String formatMillis(Date timeStamp) {
		synchronized(millisFormat) {
			return millisFormat.format(timeStamp);
		}
	}

	public static final String formatMillis(long timeStamp) {
		return formatMillis(new Date(timeStamp));
	}
	/**
	 * format: dd-MMM-yy
	 */
	public static final String formatDay(long timeStamp) {
		return formatDay(new Date(timeStamp));
	}

	/**
	 * format: dd-MMM-yy
	 */
	public static final String formatDay(Date timeStamp) {
		synchronized(dayFormat) {
			return dayFormat.format(timeStamp);
		}
	}

	public static final Date parseNumericMinute(String pattern) throws Exception {
		synchronized(numericMinuteFormat) {
			return numericMinuteFormat.parse(pattern);
		}
	}

	public static final Date parseNumericDay(String pattern) throws Exception {
		synchronized(numericDayFormat) {
			return numericDayFormat.parse(pattern);
		}
	}

	/**
	 * Tries the day-and-time pattern first; text with only a day part fails there and is parsed
	 * with the two-digit-year day pattern, whose ParseException reaches the caller if that fails
	 * too.
	 */
	public static final Date parseAny(String pattern) throws Exception {
		try {
			return parseNumericMinute(pattern);
		}catch(Exception e) {
			return parseNumericDay(pattern);
		}
	}

}

/**
 * Convenience ArrayList pimp
 */
public static class FirstLastList<Value> extends ArrayList<Value>
{
	public FirstLastList()
	{
		super();
	}

	public FirstLastList(Collection<? extends Value> base)
	{
		super(base);
	}

	/**
	 * first and last throw NoSuchElementException on an empty list instead of the
	 * IndexOutOfBoundsException that get would raise.
	 */
	public Value first()
	{
		if(isEmpty())
		{
			throw new NoSuchElementException();
		}
		return get(0);
	}

	public Value last()
	{
		if(isEmpty())
		{
			throw new NoSuchElementException();
		}
		return get(size()-1);
	}

}

/**
 * Counts how many recorded events fall within the last windowMillis, using a ring of timestamps
 * that holds one slot more than capacity.
 */
public static class RateCounter
{
	public final int capacity;
	private final long[] timestamps;
	/* time window in millis in which recorded events are counted,
	 * e.g. 1000 for events per second
	 */
	private final long windowMillis;
	private int index = 0;

	public RateCounter(int capacity)
	{
		this(capacity, 1000);
	}

	public RateCounter(int capacityPerWindow, long windowMillis)
	{
		this.capacity = capacityPerWindow;
		this.windowMillis = windowMillis;
		// The extra slot lets countRecent tell "exactly capacity events in the window" from "more
		// than capacity".
		timestamps = new long[capacity + 1];
	}

	public void record()
	{
		// The index advances before writing, so the first record lands in slot 1 and slot 0 is
		// only filled after a wrap; unwritten slots stay 0 and never count as recent.
		index++;
		if(index == timestamps.length) { index = 0; }
		timestamps[index] = System.currentTimeMillis();
	}

	public int countRecent()
	{
		// now is the window's start, not the current time: a stamp counts only if it is later than
		// current time minus windowMillis.
		long now = System.currentTimeMillis() - windowMillis;
		int count = 0;
		for(long stamp : timestamps)
		{
			if(stamp > now)
			{
				count++;
			}
		}
		// When every slot is recent, more than capacity events happened inside the window and -1
		// signals the overflow; e.g. capacity 3 and four records within one second give -1, three
		// give 3.
		return count < timestamps.length ? count : -1;
	}
}

/**
 * Convenience class to parse command line args arrays<br/>
 * These tokens/cmds/args should look like:<br/>
 * "-foo bar"<br/>
 * etc.
 */
public static class ArgumentTokens implements Serializable
{

	/**
	 * A copy of the chosen slice, used by argAt and getArgs.
	 */
	private String[] args = null;
	/**
	 * all tokens, searched for tags like '-foo' in the example above<br/>
	 */
	private List<String> tags = null;
	/**
	 * Tokens not yet consumed by hasTag, argAt or argAfter, so callers can report leftovers as
	 * unknown arguments.
	 */
	private List<String> remaining = null;

	public ArgumentTokens(String[] args, int offset, int length)
	{
		// tags and remaining are two separate lists of the same slice, so consuming tokens from
		// remaining never affects lookups in tags.
		this.tags = ListUtil.sliceOf(args, offset, length);
		this.remaining = ListUtil.sliceOf(args, offset, length);
		this.args = new String[length];
		System.arraycopy(args, offset, this.args, 0, length);
	}

	public ArgumentTokens(String[] args)
	{
		this(args, 0, args.length);
	}

	public ArgumentTokens(String[] args, int offset)
	{
		// Takes every token from offset to the end of the array.
		this(args, offset, args.length-offset);
	}

	public boolean isEmpty()
	{
		return tags.isEmpty();
	}

	/**
	 * check if current token list contains a tag <code>tag</code>.<br/>
	 * Note that any tag which has been checked will be removed from the <b>remaining list</b>.<br/>
	 *
	 * @param tag
	 * @return <code>true</code> if <code>tag</code> is found in current token list
	 */
	public boolean hasTag(String tag)
	{
		// List.remove(Object) drops only the first equal token, so a token given twice stays in
		// remaining once.
		remaining.remove(tag);
		return tags.contains(tag);
	}

	public String argAt(int index) throws NoSuchElementException
	{
		if(args.length <= index) throw new NoSuchElementException("index: "+index);
		String arg = args[index];
		// The token is removed by value, so the first equal token in remaining goes, not
		// necessarily the one at index.
		remaining.remove(arg);
		return arg;
	}

	/**
	 * get param following token <code>tag</code>.<br/>
	 * Note that the param will be removed from the <b>remaining list</b>.<br/>
	 * Also, if <code>tag</code> is found, it will be removed from the <b>remaining list</b>, too.
	 *
	 * <p>Example Usage:
	 *<pre><code>
	 * ArgumentTokens a = new ArgumentTokens(new String[]{"-foo", "bar", "-huz"});
	 * String fooValue = a.argAfter("-foo");
	 *
	 * for(String s : a.getRemaining())
	 * {
	 * 	System.out.println("unknown commandline argument: ["+s+"]");
	 * }
	 * // will output
	 * > unknown commandline argument: [-huz]
	 *</code></pre>
	 *</p>
	 *
	 * @param tag
	 * @param offset must be in 0 to remaining tokens after tag
	 * @return param
	 * @throws NoSuchElementException when <code>tag</code> not found in current token list or missing args
	 */
	public String argAfter(String tag, int offset) throws NoSuchElementException
	{
		if(tags.contains(tag))
		{
			int index = tags.indexOf(tag);
			// The parameter is picked by position after the first occurrence of tag, e.g.
			// {"-size", "640", "480"} with argAfter("-size", 1) takes index 0 + 1 + 1 = 2, giving
			// "480"; the size check turns a missing parameter into NoSuchElementException.
			if(tags.size() > index + offset + 1)
			{
				String param = tags.get(index + offset + 1);
				remaining.remove(tag);
				remaining.remove(param);
				return param;
			}
			throw new NoSuchElementException("argument ["+offset+"] for ["+tag+"] not found.");
		}
		throw new NoSuchElementException("tag ["+tag+"] not found");
	}

	public String argAfter(String tag) throws NoSuchElementException
	{
		return argAfter(tag, 0);
	}

	public boolean hasRemaining()
	{
		return ! remaining.isEmpty();
	}

	public List<String> getRemaining()
	{
		// Returns the live list, so later hasTag or argAfter calls change what the caller holds.
		return remaining;
	}

	public String[] getArgs()
	{
		// Returns the internal copy itself, not a new array.
		return args;
	}

}

public interface Exhaustible
{
	/**
	 * Queried by ConstantIterator to decide when its constant value expires.
	 */
	boolean isExhausted();
}

/**
 * opens resources and reads / writes serialized objects
 */
public static class ResourceLoader
{
	public static final boolean FLAG_ON = true;
	public static final boolean FLAG_OFF = false;

	private static final int BUFFER_SIZE = 1024;

	public static InputStream openResource(String resource, Class context)
	{
		return openResource(resource, null, context);
	}

	public static InputStream openResource(String resource)
	{
		return openResource(resource, null, ResourceLoader.class);
	}

	public static InputStream openResource(String resource, ClassLoader classLoader)
	{
		return openResource(resource, classLoader, ResourceLoader.class);
	}

	/**
	 * A given class loader is tried first, then Class.getResourceAsStream on context, which
	 * resolves names relative to that class's package unless they start with '/'; if both find
	 * nothing a MissingResourceException carrying the resource name is thrown instead of returning
	 * null.
	 */
	private static InputStream openResource(String resource, ClassLoader classLoader, Class context)
	{
		InputStream ins = null;
		if(classLoader != null)
		{
			ins = classLoader.getResourceAsStream(resource);
		}
		if(ins == null)
		{
			ins = context.getResourceAsStream(resource);
		}
		if(ins == null)
		{
			throw new MissingResourceException(resource, null, resource);
		}
		return ins;
	}

	public static void writeObject(OutputStream out, Object object) throws IOException
	{
		writeObject(out, object, StreamUtil.KEEP_STREAM);
	}

	/**
	 * Each call wraps out in a new ObjectOutputStream, which writes its own stream header, so each
	 * object must be read back with its own ObjectInputStream as readObject does; the wrapper is
	 * flushed but not closed, leaving out open unless closeStream is set.
	 */
	public static void writeObject(OutputStream out, Object object, boolean closeStream) throws IOException
	{
		try {
			ObjectOutputStream oout = new ObjectOutputStream(out);
			oout.writeObject(object);
			oout.flush();
		}finally {
			if(closeStream && out != null) {
				out.close();
			}
		}
	}

	/**
	 * Reads one serialized object and always closes in; the cast is unchecked, so a type mismatch
	 * appears as ClassCastException where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T readObject(InputStream in) throws IOException
	{
		try {
			ObjectInputStream oin = new ObjectInputStream(in);
			try {
				return (T) oin.readObject();
			}catch(ClassNotFoundException e) {
				// A missing class is raised as AssertionError, an Error rather than an
				// IOException.
				throw new AssertionError(e);
			}
		}finally {
			if(in != null) {
				in.close();
			}
		}
	}

	public static <T> T readObjectResource(String resource) throws IOException
	{
		return readObject(openResource(resource));
	}

	public static <T> T readObjectResource(String resource, ClassLoader classLoader) throws IOException
	{
		return readObject(openResource(resource, classLoader));
	}

	public static final void copyUrlToFile(URL url, String path, String fileName) throws Exception
	{
		InputStream url2Stream = null;
		FileOutputStream fileOutputStream = null;

		try
		{
			{
				File dir = new File(path);
				if(!dir.exists())
				{
					dir.mkdirs();
				}
			}

			url2Stream = url.openStream();
			// true  == append
			// false == don't append
			fileOutputStream = new FileOutputStream(path + File.separator + fileName, false);
			byte[] buffer = new byte[BUFFER_SIZE];

			int bytesRead = -1;
			while(-1 != (bytesRead = url2Stream.read(buffer, 0, BUFFER_SIZE)))
			{
				fileOutputStream.write(buffer, 0, bytesRead);
			}
		}
		finally
		{
			if(null != url2Stream)
			{
				url2Stream.close();
			}
			if(null != fileOutputStream)
			{
				fileOutputStream.close();
			}
		}
	}

}


public static class ObjectLoader
{
	public static final boolean FLAG_ON = true;
	public static final boolean FLAG_OFF = false;

	public static SimpleVector parseVector(String line)
	{
		return parseVector(line, 1f);
	}

	public static SimpleVector parseVector(String line, float factor)
	{
		// Requires exactly three tokens separated by space, comma, semicolon or colon, and scales
		// the result by factor, e.g. "1, 2, 3" with factor 2 gives (2, 4, 6).
		StringTokenizer t = new StringTokenizer(line, " ,;:");
		if(t.countTokens() != 3)
		{
			throw new IllegalArgumentException("vector line does not have 3 entries but "+t.countTokens()+" entries:\n"+line);
		}
		SimpleVector v = new SimpleVector();
		v.x = Float.parseFloat(t.nextToken());
		v.y = Float.parseFloat(t.nextToken());
		v.z = Float.parseFloat(t.nextToken());
		v.scalarMul(factor);
		return v;
	}

	public static Matrix parseMatrix(String line)
	{
		// Expects exactly 16 numbers separated by spaces or commas, passed to setDump in the order
		// given before orthonormalize is applied.
		StringTokenizer t = new StringTokenizer(line, " ,");
		if(t.countTokens() != 16)
		{
			throw new IllegalArgumentException("rotation line in file does not have 16 entries but "+t.countTokens()+" entries:\n"+line);
		}
		float[] mat = new float[16];
		for(int i=0; i<16; i++)
		{
			mat[i] = Float.parseFloat(t.nextToken());
		}
		Matrix m = new Matrix();
		m.setDump(mat);
		m.orthonormalize();
		return m;
	}

	public static Object3D loadObject3D(String resource) throws IOException
	{
		return loadObject3D(resource, 1f);
	}

	public static Object3D loadObject3D(String resource, float scale) throws IOException
	{
		return loadObject3D(resource, scale, false);
	}

	public static Object3D loadObject3D(String resource, float scale, boolean build) throws IOException
	{
		return loadObject3D(ResourceLoader.openResource(resource), scale, build);
	}

	public static Object3D loadObject3D(InputStream ins, float scale) throws IOException
	{
		return loadObject3D(ins, scale, false);
	}

	/**
	 * Loads a 3DS stream that must contain exactly one object and always closes the stream,
	 * including when loading fails.
	 */
	public static Object3D loadObject3D(InputStream ins, float scale, boolean build) throws IOException
	{
		try {
			Object3D[] models = Loader.load3DS(ins, scale);
			if(models.length != 1)
			{
				throw new IllegalStateException("stream "+" has "+models.length+" objects");
			}
			Object3D object = models[0];
			// rotate -90 degrees around X into the mesh, then reset the rotation
			object.rotateX((float)-Math.PI/2f);
			// rotateMesh writes the current rotation into the vertex data, and resetting the
			// rotation matrix afterwards keeps it from being applied a second time.
			object.rotateMesh();
			object.setRotationMatrix(new Matrix());
			object.getMesh().compress();
			// Building is optional so a caller can still change the object first, as the textured
			// overload below does by setting a texture on an unbuilt object.
			if(build) object.build();
			return object;
		}finally {
			if(ins != null) {
				ins.close();
			}
		}
	}

	public static Object3D loadObject3D(String resource, float scale, String textureResource) throws IOException
	{
		Object3D mdl = loadObject3D(resource, scale);
		// setTexture takes a texture name, so the texture must already be known to jPCT under
		// textureResource.
		mdl.setTexture(textureResource);
		return mdl;
	}

}


public static class RandomUtil
{

	/**
	 * range: [min..max)
	 */
	public static float randomRange(float min, float max)
	{
    	// Math.random lies in [0, 1), so the result starts at min and stays below max, e.g. min 2,
    	// max 5 and a random 0.5 give 3.5.
    	return min + (float)(Math.random() * (max-min));
    }

	/**
	 * range: [min..max)
	 */
	public static double randomRange(double min, double max)
	{
    	return min + Math.random()  * (max-min);
    }

}


/**
 * pair of strings
 * e.g. for storing key / value pairs
 */
public static class StringPair implements Serializable
{
	private static final long serialVersionUID = 1L;

	public final String first;
	public final String second;

	@SuppressWarnings("unused")
	private StringPair() { this(null, null); }

	/**
	 * Both strings are final and public, so a pair cannot change after construction.
	 */
	public StringPair(String a, String b)
	{
		this.first = a;
		this.second = b;
	}

}

public static class StepCounter
{
	private final int limit;
	private int count = 0;

	/**
	 * @param limit number of steps until {@link #step()} returns <code>true</code>
	 */
	public StepCounter(int limit)
	{
		this.limit = limit;
	}

	/**
	 * @return <code>true</code> if limit for step reached.
	 */
	public boolean step()
	{
		// The count keeps growing past limit, so with limit 3 step returns false, false, true and
		// then true on every later call until reset.
		count++;
		return count >= limit;
	}

	public void reset()
	{
		count = 0;
	}

	public float progress()
	{
		// Grows past 1 once count exceeds limit, e.g. 4 steps with limit 2 give 2.0.
		return count / (float)limit;
	}

}

public static class FloatTimer
{

	private final float duration;
	private float elapsed = 0;

	public FloatTimer(float duration)
	{
		this.duration = duration;
	}

	public boolean advance(float deltaTime)
	{
		// Time adds up across calls, e.g. duration 2 and three advances of 0.5 leave elapsed 1.5,
		// progress 0.75 and advance returning false.
		elapsed += deltaTime;
		return elapsed >= duration;
	}

	public boolean isDone()
	{
		return elapsed >= duration;
	}

	public void reset()
	{
		elapsed = 0f;
	}

	public float getProgress()
	{
		// Progress is clamped to 1 once elapsed passes duration, so overshooting the timer does
		// not report more than 100 percent.
		return elapsed > duration ? 1f : elapsed / duration;
	}

	@Override
	public String toString()
	{
		return "timer ("+elapsed+"/"+duration+")";
	}

}

/**
 * stream style tag/placeholder resolution
 */
public static class PlaceholderResolver
{
	public static final String OPEN_TAG  = "${";
	public static final String CLOSE_TAG = "}";

	public static interface TagResolver
	{
		String resolveTag(String tag) throws NoSuchElementException;

		boolean isKnownTag(String tag);
	}

	public static void validate(String pattern, TagResolver resolver) throws Exception
	{
		substitute(pattern, resolver, true);
	}

	public static String resolve(String pattern, TagResolver resolver) throws Exception
	{
		return substitute(pattern, resolver, false);
	}

	/**
	 * resolve tags in <code>pattern</code> using <code>resolver</code>.<br/>
	 * If <code>validateOnly</code> is set to <code>true</code>, the resolver will simply<br/>
	 * throw an exception if an error occurs (invalid pattern, unknown tag, etc.)
	 *
	 * @param pattern
	 * @param resolver
	 * @param validateOnly
	 * @return resolved pattern
	 * @throws IllegalArgumentException for invalid / unknown tags or malformed <code>pattern</code>
	 * @throws Exception for any exception possibly thrown by <code>resolver</code>
	 */
	private static String substitute(String pattern, TagResolver resolver, boolean validateOnly) throws Exception
	{
		// Each call replaces only the leftmost "${...}" and recurses on the result, e.g.
		// "a${x}b${y}" with x=1, y=2 becomes "a1b${y}", then "a1b2", which has no tag left and is
		// returned; resolved values containing "${" are resolved in turn.
		int openIndex = pattern.indexOf(OPEN_TAG);
		if(-1 == openIndex)
		{
			return pattern;
		}
		if(null == resolver)
		{
			throw new IllegalArgumentException("pattern has tags but resolver is null");
		}

		// The closing brace is searched from the opening tag onward, so a '}' earlier in the text
		// is ignored.
		int closeIndex = pattern.indexOf(CLOSE_TAG, openIndex);
		if(-1 == closeIndex)
		{
			throw new IllegalArgumentException("closing tag not found. index: "+openIndex);
		}

		// For "${a${b}}" the second opening tag sits at index 3, before the first '}' at index 6,
		// so the pattern is rejected as nested.
		int nextOpenIndex = pattern.indexOf(OPEN_TAG, openIndex+1);
		if(nextOpenIndex != -1 && nextOpenIndex < closeIndex)
		{
			throw new IllegalArgumentException("nested ["+OPEN_TAG+"] tags are not allowed. index: "+nextOpenIndex);
		}

		String str = pattern.substring(openIndex+OPEN_TAG.length(), closeIndex);
		// In validate mode each tag is replaced by the empty string so the recursion moves on to
		// the next tag without resolving anything.
		String tagValue = "";

		if(validateOnly)
		{
			if(!resolver.isKnownTag(str))
			{
				throw new IllegalArgumentException("tag not known by resolver: "+str);
			}
		}
		else {
			// A NoSuchElementException or other failure from the resolver propagates to the caller
			// unchanged.
			tagValue = resolver.resolveTag(str);
		}

		return substitute(
				new StringBuffer(pattern).replace(openIndex, closeIndex + CLOSE_TAG.length(), tagValue).toString(),
				resolver, validateOnly);
	}

}

/**
 * Manages end-of-stream for any kind of iterator-like stuff.<br/>
 * Similar in style to {@link java.util.Iterator} for ease of use,
 * but with support for constant or ramping values over time.<br/>
 */
@nokilavuz
public interface TimedIterator<T>
{
	/**
	 * Marks an unbounded duration; remaining returns it for iterators that never run out.
	 */
	public static final float INDEFINITE = -1;

	/**
	 *
	 * @param time
	 * @pre hasNext
	 * @post remaining = remaining@pre - time
	 * @return next value
	 */
	T next(float time);

	T first();

	/**
	 * @return <code>null</code> for unbounded iteration (always hasNext -> true)
	 */
	T last();

    boolean hasNext();

    /**
     * @return seconds remaining (until end-of-iteration)<br/>
     * -1 for infinite iterators, 0 (appropriate) for depleted iterators
     */
    float remaining();
}

public static class FixedTimeIterator<T> implements TimedIterator<T>
{

	private final T value;
	private final float duration;
	private float elapsed = 0f;
	/**
	 * Any negative duration, not only INDEFINITE, makes the iterator endless.
	 */
	private final boolean infinite;

	/**
	 * duration is 'indefinite', treat any call to {@link #next(float)} as no-op
	 */
	public FixedTimeIterator(T value)
	{
		this(value, INDEFINITE);
	}

	public FixedTimeIterator(T value, float duration)
	{
		this.value = value;
		this.duration = duration;
		this.infinite = duration < 0;
	}

	@Override
	public T next(float time)
	{
		if(infinite)
		{
			// no-op (cannot self-expire)
			return value;
		}
		// elapsed is clamped at duration so remaining never goes negative, e.g. duration 2:
		// next(1.5) leaves 0.5, next(1) clamps elapsed to 2 and hasNext turns false; the value is
		// still returned after expiry.
		elapsed += time;
		if(elapsed > duration) { elapsed = duration; }
		return value;
	}

	@Override
	public T first()
	{
		return value;
	}

	@Override
	public T last()
	{
		return value;
	}

	@Override
	public boolean hasNext()
	{
		if(infinite)
		{
			return true;
		}
		return duration > elapsed;
	}

	@Override
	public float remaining()
	{
		if(infinite)
		{
			return INDEFINITE;
		}
		return duration > elapsed ? duration - elapsed : 0f;
	}

	@Override
	public String toString()
	{
		return "FixedTimeIterator "+value+" for "+duration+" seconds";
	}

}

public static class ConstantIterator<T> implements TimedIterator<T>
{

	private final T value;
	private final Exhaustible condition;

	public ConstantIterator(T value, Exhaustible condition)
	{
		this.value = value;
		this.condition = condition;
		// Either null argument is rejected here, after the fields are assigned.
		if(null == value || null == condition) throw new NullPointerException();
	}

	@Override
	public T next(float time)
	{
		return value; // ever-lasting
	}

	@Override
	public T first()
	{
		return value; // ever-lasting
	}

	@Override
	public T last()
	{
		return value; // ever-lasting
	}

	@Override
	public boolean hasNext()
	{
		// Its lifetime depends only on the condition; the time passed to next is ignored.
		return ! condition.isExhausted();
	}

	@Override
	public float remaining()
	{
		// The value is INDEFINITE while the condition holds and 0 once it is exhausted.
		return condition.isExhausted() ? 0 : INDEFINITE;
	}

}

/**
 * TimedIterator imp with constant "flat" ramp support.<br/>
 */
public static class RampIterator implements TimedIterator<Float>
{

	/**
	 * Named values for the unbounded argument of the four-argument constructor.
	 */
	private static final boolean ENABLED = true;
	private static final boolean DISABLED = false;

	private final float period;
	private final float end;
	private final float start;
	private final float step;
	private final boolean unbounded;

	private float elapsed = 0f;
	private float current;

	public static TimedIterator<Float> hold(float value)
	{
		// A step of 0 without a duration yields an unbounded constant.
		return new RampIterator(value, 0, INDEFINITE);
	}

	/**
	 * @param value rampFrom
	 * @param duration in seconds
	 */
	public static TimedIterator<Float> rampFor(float value, float duration)
	{
		// A step of 0 holds the value for duration seconds and then ends.
		return new RampIterator(value, 0, duration);
	}

	/**
	 * @param value rampFrom
	 * @param step in uni / sec
	 */
	public static TimedIterator<Float> rampTo(float value, float step)
	{
		// Changes the value by step per second with no end, so last returns null.
		return new RampIterator(value, step, INDEFINITE);
	}

	public static TimedIterator<Float> ramp(float from, float step, float duration)
	{
		return new RampIterator(from, step, duration);
	}

	public static TimedIterator<Float> rampPeriod(float from, float to, float seconds)
	{
		// Passing DISABLED as unbounded makes the ramp end exactly at to after seconds.
		return new RampIterator(from, to, seconds, DISABLED);
	}

	private RampIterator(float value, float step, float duration)
	{
		this.unbounded = duration < 0;
		this.step = step;
		if(unbounded)
		{
			this.end = 0;
			this.period = 0;
		}else {
			// The end value is derived from the rate, e.g. ramp(10, 2, 3) ends at 10 + 3 * 2 = 16.
			this.end = value + duration * step;
			this.period = duration;
		}
		this.current = value;
		this.start   = value;
	}

	private RampIterator(float from, float to, float seconds, boolean unbounded)
	{
		// A zero or negative period is rejected, which also rules out dividing by zero in the step
		// below.
		if(seconds <= 0)
		{
			throw new IllegalArgumentException("period: "+seconds);
		}
		this.period = seconds;
		this.end = to;
		// The rate follows from the endpoints, e.g. rampPeriod(0, 10, 4) moves 2.5 units per
		// second.
		this.step = (to - from) / seconds;
		this.unbounded = unbounded;
		this.current = from;
		this.start   = from;
	}

	@Override
	public Float next(float time)
	{
		if(time < 0)
		{
			throw new IllegalArgumentException("time: "+time);
		}
		this.elapsed += time;
		// Inside the period the value advances by step times the time given; once elapsed reaches
		// the period it is clamped and end is returned exactly, so accumulated float error never
		// leaks past the end. Example: rampPeriod(0, 10, 4) with next(1), next(1), next(3) gives
		// 2.5, 5 and 10.
		if(unbounded || elapsed < period)
		{
			current += step * time;
			return current;
		}
		this.elapsed = period;
		return end;
	}

	@Override
	public Float first()
	{
		return start;
	}

	@Override
	public Float last()
	{
		// Unbounded ramps report null, as the interface specifies for endless iteration.
		return unbounded ? null : end;
	}

	@Override
	public boolean hasNext()
	{
		if(unbounded)
		{
			return true;
		}
		return period > elapsed;
	}

	@Override
	public float remaining()
	{
		if(unbounded)
		{
			return INDEFINITE;
		}
		return period > elapsed ? period - elapsed : 0f;
	}

}

public static class SequenceIterator<T> implements TimedIterator<T>
{

	private static final boolean VERBOSE = false;

	private final List<TimedIterator<T>> segments;
	private final Iterator<TimedIterator<T>> iterator;

	private boolean indefinite;
	private final float totalPeriod;
	private float elapsed = 0;

	private TimedIterator<T> current;

	public SequenceIterator(TimedIterator<T>... segments)
	{
		this(Arrays.asList(segments));
	}

	public SequenceIterator(List<? extends TimedIterator<T>> segments)
	{
		// An empty list is rejected because the constructor makes the first segment current
		// straight away.
		if(segments.isEmpty())
		{
			throw new IllegalArgumentException("no segments");
		}

		boolean indefinite = false;
		float period = 0f;
		for(TimedIterator<T> segment : segments)
		{
			// Segment durations are read at construction, so a segment already advanced counts
			// only its rest; the first indefinite segment makes the whole sequence indefinite and
			// stops the sum.
			if(segment.remaining() < 0)
			{
				indefinite = true;
				break;
			}else {
				period += segment.remaining();
			}
		}
		this.indefinite = indefinite;
		this.totalPeriod = period;
		this.segments = new ArrayList<>(segments);
		this.iterator = this.segments.iterator();
		this.current = iterator.next();
	}

	@Override
	public T next(float time)
	{
		if(time < 0) throw new IllegalArgumentException("time: "+time);
		float remaining = current.remaining();
		if(remaining < 0)
		{
			// indefinite current segment
			elapsed += remaining;
			return current.next(time);
		}
		// While the current segment has less time left than was passed in, its remaining time is
		// used up, it is forced past its end with remaining + 1, and the next segment becomes
		// current. Example with fixed segments of 2 and 3 seconds: next(2.5) at the start uses 2
		// seconds of the first and passes 0.5 to the second.
		while(0 <= remaining && remaining < time && iterator.hasNext())
		{
			time -= remaining;
			elapsed += remaining;
			current.next(remaining+1); // expire iterator (call 'regular' segment's next after end)
			current = iterator.next();
			remaining = current.remaining();
		}
		// The leftover time fits the current segment, or that segment is indefinite, so it is
		// passed straight through.
		if(remaining < 0 || remaining >= time)
		{
			elapsed += time;
			return current.next(time);
		}
		else {
			// The last segment is shorter than the leftover time, so the whole sequence ends:
			// elapsed is pinned to totalPeriod and the final segment's last value is returned.
			elapsed = totalPeriod;
			current.next(remaining+1); // expire iterator (see above, call 'regular' segment's next after end)
			return current.last();
		}
	}

	@Override
	public T first()
	{
		// first and last come from the first and final segments, whatever segment is current.
		return segments.get(0).first();
	}

	@Override
	public T last()
	{
		return segments.get(segments.size()-1).last();
	}

	@Override
	public boolean hasNext()
	{
		// True while the current segment runs or any later segment is still waiting.
		return current.hasNext() || iterator.hasNext();
	}

	@Override
	public float remaining()
	{
		if( ! hasNext()) return 0;
		if(indefinite) return INDEFINITE;
		// Remaining time comes from the total period minus the time consumed, not from the current
		// segment alone.
		return totalPeriod > elapsed ? totalPeriod - elapsed : 0f;
	}

	@SuppressWarnings("unused")
	private String describeSegments()
	{
		StringBuilder b = new StringBuilder();
		b.append(toString());
		for(TimedIterator<T> segment : segments)
		{
			b.append("\n\t\t"+segment);
		}
		return b.toString();
	}

}

public static class CompressedInputStream extends FilterInputStream
{

    final static short COMPRESSED_FLAG = (short)0x8000;
    final static short STORED_FLAG     = (short)0;
    final byte buffer[];
    final Inflater inflater;
    final DataInputStream dataIn;
    /**
     * compressed tells whether the current block is deflated; remaining counts payload bytes of
     * that block still unread from the underlying stream, not decompressed bytes.
     */
    boolean compressed = false;
    int remaining = 0;

    public CompressedInputStream(InputStream inputStream)
    {
        this(inputStream, 8192);
    }

    public CompressedInputStream(InputStream inputStream, int bufferSize)
    {
        super(inputStream);
        buffer = new byte[bufferSize];
        // The nowrap (raw deflate) mode must match the Deflater(DEFAULT_COMPRESSION, true) in
        // CompressedOutputStream.
        inflater = new Inflater(true);
        // Headers and payload are read from the same underlying stream; DataInputStream adds no
        // buffering, so both stay at the same position.
        dataIn = new DataInputStream(inputStream);
    }

    public int read() throws IOException
    {
        byte x[] = new byte[1];
        if(read(x) < 0)
        {
            return -1;
        } else
        {
            // Masking maps the byte to 0..255, so a data byte 0xFF is returned as 255 and is not
            // mistaken for end of stream.
            return x[0] & 0xff;
        }
    }

    public int read(byte data[], int offset, int length) throws IOException
    {
        while(true)
        {
            if(compressed)
            {
                try
                {
                    // Inflates straight into the caller's buffer and returns as soon as any bytes
                    // come out.
                    int size = inflater.inflate(data, offset, length);
                    if(size > 0)
                    {
                        return size;
                    }
                }
                catch(DataFormatException dfe)
                {
                    throw new IOException(dfe.toString());
                }
                // When the block's payload is used up or the inflater has finished, the next
                // header is read; payload left over after the inflater finishes means the block is
                // corrupt.
                if(remaining == 0 || inflater.finished())
                {
                    if(remaining > 0)
                    {
                        throw new IOException("Premature end of compressed data block");
                    }
                    if(!readBlockHeader())
                    {
                        return -1;
                    }
                    // A stored block leaves the compressed branch, and the next pass of the loop
                    // breaks out to the direct copy below.
                    if(!compressed)
                    {
                        continue;
                    }
                }
                if(inflater.needsInput())
                {
                    // Feeds the inflater at most one buffer of the current block's payload and
                    // never reads into the next header.
                    int input = Math.min(buffer.length, remaining);
                    input = super.in.read(buffer, 0, input);
                    if(input < 0)
                    {
                        throw new EOFException("Unexpected EOF");
                    }
                    remaining -= input;
                    inflater.setInput(buffer, 0, input);
                    continue;
                }
                throw new RuntimeException();
            }
            // In stored mode any remaining payload is copied directly; otherwise a new header is
            // needed first.
            if(remaining != 0)
            {
                break;
            }
            // An end of stream where a header would start is a normal end and returns -1.
            if(!readBlockHeader())
            {
                return -1;
            }
            if(!compressed)
            {
                break;
            }
        }
        // A read never crosses a block boundary, so it returns at most what is left of the current
        // block.
        int size = Math.min(remaining, length);
        size = super.in.read(data, offset, size);
        if(size < 0)
        {
            throw new EOFException("Unexpected EOF");
        } else
        {
            remaining -= size;
            return size;
        }
    }

    private boolean readBlockHeader() throws IOException
    {
        try
        {
            // Example: header 0x8123 has the top bit set, so the block is compressed with 0x123 =
            // 291 payload bytes; a zero length is rejected.
            int header = dataIn.readShort();
            compressed = (header & COMPRESSED_FLAG) == COMPRESSED_FLAG;
            remaining = header & 0x7fff;
            if(remaining <= 0)
            {
                throw new IOException("Bogus packet length");
            }
            if(compressed)
            {
                // Each block was deflated on its own by the writer, so the inflater starts fresh
                // per compressed block.
                inflater.reset();
            }
        }
        catch(EOFException eof)
        {
            return false;
        }
        return true;
    }

}


public static class CompressedOutputStream extends FilterOutputStream
{

    final static short COMPRESSED_FLAG = (short)0x8000;
    final static short STORED_FLAG     = (short)0;
    /**
     * Blocks shorter than this are stored raw without trying to deflate them.
     */
    final static int MIN_COMPRESS = 32;
    final byte buffer[];
    final byte compressed[];
    final Deflater deflater;
    final DataOutputStream dataOut;
    int count;

    public CompressedOutputStream(OutputStream outputstream)
    {
        this(outputstream, 8192);
    }

    public CompressedOutputStream(OutputStream outputstream, int bufferSize)
    {
        super(outputstream);
        // The block length must fit the 15 length bits of the header, so the buffer size is capped
        // at 32767.
        if(bufferSize <= 16 || bufferSize > 32767)
        {
            throw new IllegalArgumentException("Invalid buffer size");
        }
        buffer = new byte[bufferSize];
        compressed = new byte[bufferSize];
        // Raw deflate without a zlib wrapper, matching the nowrap Inflater in
        // CompressedInputStream.
        deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        count = 0;
        dataOut = new DataOutputStream(outputstream);
    }

    public void write(int b) throws IOException
    {
        // Bytes collect in buffer, and a full buffer is written out immediately as one block.
        buffer[count++] = (byte)b;
        if(count == buffer.length)
        {
            flushBlock();
        }
    }

    public void write(byte data[], int offset, int length) throws IOException
    {
        while(length > 0)
        {
            // Large writes are split across blocks, e.g. with an 8192-byte buffer holding 8000
            // bytes a 500-byte write fills 192 bytes, flushes, then starts the next block with
            // 308.
            int bytes = Math.min(buffer.length - count, length);
            System.arraycopy(data, offset, buffer, count, bytes);
            count += bytes;
            offset += bytes;
            length -= bytes;
            if(count == buffer.length)
            {
                flushBlock();
            }
        }
    }

    public void flush() throws IOException
    {
        // A partial buffer goes out as its own block so everything written so far can be read
        // back; FilterOutputStream.close calls flush, so closing emits the last block too.
        if(count != 0)
        {
            flushBlock();
        }
        super.out.flush();
    }

    private void flushBlock() throws IOException
    {
        if(count < MIN_COMPRESS)
        {
            // A stored header is just the byte count with the top bit clear.
            int header = (short)(STORED_FLAG | (short)count);
            dataOut.writeShort(header);
            super.out.write(buffer, 0, count);
        } else
        {
            // The deflater is reset for every block so each block can be inflated independently.
            deflater.reset();
            deflater.setInput(buffer, 0, count);
            deflater.finish();
            int size = 0;
            do
            {
                // Deflating stops when all input is compressed or the output buffer is full; a
                // full buffer sets size to its length, which fails the size test below.
                if(deflater.finished() || size >= compressed.length)
                {
                    break;
                }
                int demand = deflater.deflate(compressed, size, compressed.length - size);
                assert demand > 0;
                size += demand;
            } while(true);
            // Deflated output is kept only if it is clearly smaller than the buffer, e.g. 8192
            // input bytes deflated to 3000 give header 0x8000 | 3000; otherwise the block is
            // stored raw and costs just the two header bytes extra.
            if(size < compressed.length - 2)
            {
                int header = (short)(COMPRESSED_FLAG | (short)size);
                dataOut.writeShort(header);
                super.out.write(compressed, 0, size);
            } else
            {
                int header = (short)(STORED_FLAG | (short)count);
                dataOut.writeShort(header);
                super.out.write(buffer, 0, count);
            }
        }
        // Emptying the buffer lets the next block start with the following byte.
        count = 0;
    }

}


//
// ERROR CLASSES
//

public static class SerializableRuntimeFailure extends RuntimeException implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SerializableRuntimeFailure() { super(); }

	public SerializableRuntimeFailure(String failure) { super(failure); }

}

//
// EXCEPTIONS
//

public static class FlowException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FlowException() { super(); }

	public FlowException(String failure) { super(failure); }

}

public static class LoadException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoadException() { super(); }

	public LoadException(String failure) { super(failure); }

}

public static class StateException extends Exception
{
	private static final long serialVersionUID = 1L;

	public StateException() { super(); }

	public StateException(String failure) { super(failure); }

}

/**
 * Unchecked, and thrown by QuadraticSolver for equations without a real solution.
 */
public static class SolverException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public SolverException() { super(); }

	public SolverException(String problem) { super(problem); }

}

public static class DataException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public DataException(String message) { super(message); }

}

public static class ModelException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ModelException(String message) { super(message); }

}

/**
 * in case the required size exceeds the current capacity
 */
public static class CapacityException extends Exception
{
	private static final long serialVersionUID = 1L;

	public final long required;
	public final long current;

	/**
	 * The message names both sizes, e.g. required 10 and current 8 give "required: 10, current:
	 * 8".
	 */
	public CapacityException(long requiredSize, long currentSize)
	{
		super("required: "+requiredSize+", current: "+currentSize);
		this.required = requiredSize;
		this.current = currentSize;
	}

}


} // end class
