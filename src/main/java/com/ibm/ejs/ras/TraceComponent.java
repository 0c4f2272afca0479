package com.ibm.ejs.ras;

/**
 * A registered trace component: a name (usually a class name) and the
 * trace group it belongs to.
 * <p>
 * Entry/exit and debug trace are enabled when the system property
 * <code>com.ibm.ejs.ras.trace</code>, read when the component is registered,
 * names the component, its group or <code>*</code>. Several names are
 * separated by commas.
 *
 * @see Tr
 */
public class TraceComponent
{
    /**
     * The system property that turns trace on.
     */
    public static final String TRACE_PROPERTY = "com.ibm.ejs.ras.trace";

    private String name;
    private String group;
    private boolean enabled;

    TraceComponent(String name, String group)
    {
        this.name = name;
        this.group = group;

        // The property is read once, here. Changing it later does not affect components already
        // registered.
        String spec = System.getProperty(TRACE_PROPERTY, "");
        String[] names = spec.split(",");
        for (int i = 0; i < names.length; i++) {
            // Entries are trimmed, so "a, b" names both a and b.
            String n = names[i].trim();
            // A null group never matches, because equals(null) is false.
            if (n.equals("*") || n.equals(name) || n.equals(group))
                enabled = true;
        }
    }

    /**
     * @return true if entry and exit trace is written for this component.
     */
    public boolean isEntryEnabled()
    {
        return enabled;
    }

    /**
     * @return true if debug trace is written for this component.
     */
    public boolean isDebugEnabled()
    {
        // This returns the same flag as isEntryEnabled. Debug and entry trace can't be enabled
        // separately.
        return enabled;
    }

    String getName()
    {
        return name;
    }
}
