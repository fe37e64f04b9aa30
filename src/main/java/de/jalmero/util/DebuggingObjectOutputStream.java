package de.jalmero.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An <code>ObjectOutputStream</code> that keeps the path of the objects being
 * written: the top level object first, then the object that refers to the
 * next one, down to the object that is being written. When writing fails, the
 * path leads to the object that could not be written.
 */
public class DebuggingObjectOutputStream extends ObjectOutputStream {

	private static final String OBJECT_OUTPUT_STREAM_CLASS = ObjectOutputStream.class.getName();

	/** the method of ObjectOutputStream that writes one object (one frame per nesting level) */
	private static final String WRITE_OBJECT_METHOD = "writeObject0";

	/** the method of ObjectOutputStream that writes a failure into the stream */
	private static final String WRITE_FATAL_EXCEPTION_METHOD = "writeFatalException";

	private final List<Object> stack = new ArrayList<Object>();

	/** true once an object has been met that cannot be written; the path then stays as it is */
	private boolean broken = false;

	public DebuggingObjectOutputStream(OutputStream out) throws IOException {
		super(out);
		enableReplaceObject(true);
	}

	/**
	 * Called by the stream for every object before it is written; records the
	 * object at its nesting level. The object itself is written unchanged.
	 */
	@Override
	protected Object replaceObject(Object obj) {
		if (broken) {
			return obj;
		}
		int depth = currentDepth();
		if (depth < 0) {
			// the stream writes the exception of a failed write, not an object of the caller
			return obj;
		}
		while (stack.size() > Math.max(depth - 1, 0)) {
			stack.remove(stack.size() - 1);
		}
		stack.add(obj);
		if (!(obj instanceof Serializable)) {
			broken = true;
		}
		return obj;
	}

	/**
	 * Returns the nesting level of the object being written (1 for a top level
	 * object), 0 if it can't be told, or -1 while the stream writes the
	 * exception of a failed write.
	 */
	private static int currentDepth() {
		return StackWalker.getInstance().walk(frames -> {
			int depth = 0;
			for (StackWalker.StackFrame frame : (Iterable<StackWalker.StackFrame>) frames::iterator) {
				if (OBJECT_OUTPUT_STREAM_CLASS.equals(frame.getClassName())) {
					if (WRITE_FATAL_EXCEPTION_METHOD.equals(frame.getMethodName())) {
						return -1;
					}
					if (WRITE_OBJECT_METHOD.equals(frame.getMethodName())) {
						depth++;
					}
				}
			}
			return depth;
		});
	}

	/**
	 * Returns the path of the objects being written, from the top level object
	 * to the last object the stream started to write.
	 */
	public List<Object> getStack() {
		return stack;
	}
}
