package com.ibm.ejs.ras;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Trace entry points. Every line goes to standard error; errors and
 * warnings are always written, entry/exit and debug lines only for the
 * components that {@link TraceComponent#TRACE_PROPERTY} enables.
 */
public class Tr
{
    public static TraceComponent register(Class c)
    {
        // The class name becomes the component name, so the trace property can name the class.
        return register(c.getName(), null);
    }

    public static TraceComponent register(Class c, String group)
    {
        return register(c.getName(), group);
    }

    /**
     * The resource bundle name is accepted for the callers' sake; no
     * message bundle is shipped, so messages are written by key.
     */
    public static TraceComponent register(Class c, String group, String bundle)
    {
        return register(c.getName(), group);
    }

    public static TraceComponent register(String name, String group)
    {
        return new TraceComponent(name, group);
    }

    public static void entry(TraceComponent tc, String method)
    {
        // Entry and exit lines share the component's one enabled flag with debug lines.
        if (tc.isEntryEnabled())
            write(tc, '>', method, null);
    }

    public static void entry(TraceComponent tc, String method, Object data)
    {
        if (tc.isEntryEnabled())
            write(tc, '>', method, data);
    }

    public static void exit(TraceComponent tc, String method)
    {
        if (tc.isEntryEnabled())
            write(tc, '<', method, null);
    }

    public static void exit(TraceComponent tc, String method, Object data)
    {
        if (tc.isEntryEnabled())
            write(tc, '<', method, data);
    }

    public static void debug(TraceComponent tc, String msg)
    {
        if (tc.isDebugEnabled())
            write(tc, 'd', msg, null);
    }

    public static void debug(TraceComponent tc, String msg, Object data)
    {
        if (tc.isDebugEnabled())
            write(tc, 'd', msg, data);
    }

    public static void error(TraceComponent tc, String msgKey, Object data)
    {
        // Errors and warnings skip the enabled check, so they are written even when trace is off.
        write(tc, 'E', msgKey, data);
    }

    public static void warning(TraceComponent tc, String msg)
    {
        write(tc, 'W', msg, null);
    }

    /**
     * Writes one line: time, thread, component, kind, text and any data;
     * an Object[] is written element by element.
     */
    private static void write(TraceComponent tc, char kind, String text, Object data)
    {
        // A new SimpleDateFormat is made for each line, because that class is not safe to share
        // between threads.
        StringBuffer line = new StringBuffer();
        line.append('[').append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()))
            .append("] ").append(Thread.currentThread().getName())
            .append(' ').append(tc.getName())
            .append(' ').append(kind)
            .append(' ').append(text);
        // Arrays.asList prints the elements, for example "[true, false]". The array itself would
        // print only its type and hash.
        if (data instanceof Object[])
            line.append(' ').append(Arrays.asList((Object[]) data));
        else if (data != null)
            line.append(' ').append(data);
        System.err.println(line.toString());
    }
}
