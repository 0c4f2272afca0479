/*
 * Represents a logged message event: a constructor stores the bundle name and normalizes the
 * parameters through convertParameters, then resolves the message text once. formatBasic and
 * formatAdvanced put that cached text after a header built by the superclass. writeToStream and
 * readFromStream move the fields in one fixed order, and each must mirror the other. Message
 * parameters restored from a stream are always strings.
 */
package com.ibm.ejs.ras;

import com.ibm.websphere.ras.RasMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;
import java.util.Locale;

public class MessageEvent extends RasEvent implements RasMessage {
    /**
     * Written first by writeToStream; readFromStream reads the trailing class name only when the
     * stored version equals this value, so a stream with any other version ends before the class
     * name.
     */
    private static final int svClassVersion = 2;
    /**
     * Starts at the current version and is overwritten by readFromStream with the value found in
     * the stream.
     */
    private int ivClassVersion = svClassVersion;

    String ivBundleName;

    /**
     * After convertParameters this is null or an array holding only Strings, Numbers and Dates,
     * with no null elements.
     */
    private Object[] ivMsgParms;
    private transient String tivFormattedMessage = null;

    public MessageEvent(int type, TraceComponent specialTc, String msgKey, String bundleName,
                        Object parms, String organization, String product, String component, String className,
                        String methodName, String extendedMessage) {

        super(type, specialTc, className, methodName, msgKey, organization, product, component, extendedMessage, true);

        ivBundleName = bundleName;
        convertParameters(parms);

        // The message is formatted once, in the default locale, when the event is created;
        // formatBasic and formatAdvanced reuse this text. It is transient, so readFromStream
        // formats it again for a restored event.
        tivFormattedMessage = getLocalizedMessage(Locale.getDefault());
    }

    /**
     * Takes the bundle name from the trace component and fixed organization, product and component
     * values, with no class name or extended message.
     */
    MessageEvent(int type, TraceComponent specialTc, String methodName, String msgKey, Object parms) {

        super(type, specialTc, null, methodName, msgKey, "IBM",
              "WebSphere", "Application Server", null, false);

        ivBundleName = specialTc.getResourceBundleName();
        convertParameters(parms);

        tivFormattedMessage = getLocalizedMessage(Locale.getDefault());
    }

    /**
     * Leaves every field at its default; readFromStream is the method in this class that fills
     * them.
     */
    MessageEvent() {
    }

    /**
     * Maps the event type code to a severity word; for example 0xa gives "Warning", and any code
     * not listed gives "Unknown".
     */
    public String getMessageSeverity() {
        switch (ivType) {
            case 0xb:
                return "Informational";

            case 0x9:
                return "Service";

            case 0xa:
                return "Warning";

            case 0x4:
                return "Error";

            case 0x8:
                return "Fatal";

            case 0x1:
                return "Audit";

            default:
                return "Unknown";
        }
    }

    public String getMessageKey() {
        return ivMsgKey;
    }

    public String getResourceBundleName() {
        return ivBundleName;
    }

    public String getMessageOriginator() {
        return ivEventSource;
    }

    /**
     * Without a resource bundle the message is the key followed by its parameters;
     * otherwise the key (blanks replaced by dots) is looked up in the bundle.
     */
    public String getLocalizedMessage(Locale locale) {

        if (ivBundleName == null) {
            StringBuffer sb = new StringBuffer(ivMsgKey);

            if (ivMsgParms != null) {
                int length = ivMsgParms.length;

                for (int i = 0; i < length; ++i) {
                    sb.append(" ");
                    // Parameters are joined by single spaces, so key "ABC" with parameters {"x",
                    // 5} gives "ABC x 5"; toString never meets a null element because
                    // convertParameters replaced nulls with "<null>".
                    sb.append(ivMsgParms[i].toString());
                }
            }

            return new String(sb);
        } else {
            // Blanks become dots before lookup, so "my key" is looked up as "my.key", while the
            // unmodified key is passed as the last argument.
            String key = ivMsgKey.replace(' ', '.');

            // With no parameters a plain bundle lookup is enough; otherwise the parameters are
            // formatted into the bundle text.
            if (ivMsgParms == null) {
                return TraceNLS.getStringFromBundle(ivBundleName, key, locale, ivMsgKey);
            } else {
                return TraceNLS.getFormattedMessage(ivBundleName, key, locale, ivMsgParms, ivMsgKey);
            }
        }
    }

    /**
     * Appends the cached text on the header's line, and any extended message on the next line
     * after the basic padding; the caller's buffer keeps everything appended, and a copy is
     * returned.
     */
    public String formatBasic(StringBuffer stringBuffer, DateFormat dateFormat, Date date,
                              FieldPosition fieldPosition) {

        formatHeaderBasic(stringBuffer, dateFormat, date, fieldPosition);

        stringBuffer.append(tivFormattedMessage);

        if (ivExtendedMessage != null) {
            stringBuffer.append(lineSeparator);
            stringBuffer.append(svBasicPadding);
            stringBuffer.append(ivExtendedMessage);
        }

        return new String(stringBuffer);
    }

    /**
     * Unlike formatBasic, the message starts on its own line after the header, indented with the
     * advanced padding.
     */
    public String formatAdvanced(StringBuffer stringBuffer, DateFormat dateFormat, Date date,
                                 FieldPosition fieldPosition) {

        formatHeaderAdvanced(stringBuffer, dateFormat, date, fieldPosition);

        stringBuffer.append(lineSeparator);
        stringBuffer.append(svAdvancedPadding);
        stringBuffer.append(tivFormattedMessage);

        if (ivExtendedMessage != null) {
            stringBuffer.append(lineSeparator);
            stringBuffer.append(svAdvancedPadding);
            stringBuffer.append(ivExtendedMessage);
        }

        return new String(stringBuffer);
    }

    /**
     * Returns the internal array itself, so a caller that changes its elements changes what
     * writeToStream later writes.
     */
    final Object[] getMessageInserts() {
        return ivMsgParms;
    }

    private void convertParameters(Object parms) {
        if (parms == null) {
            ivMsgParms = null;
            return;
        }
        Object[] rawParms = null;

        Class type = parms.getClass();

        // check if single parm or set of parms is passed in...
        if (type.isArray()) {
            // If it's not an Object[], then we've got an array of primitives
            // and must convert to an Object[] representation of same...

            if (Object.class.isAssignableFrom(type.getComponentType())) {
                rawParms = (Object[]) parms;
            } else {
                // An array of primitives such as int[] is handed to RasHelper for conversion to an
                // Object array.
                rawParms = RasHelper.primitiveArrayToString(parms);
            }
        } else {
            // A single non-array object becomes a one-element array; for example the String "x"
            // becomes {"x"}.
            rawParms = new Object[1];
            rawParms[0] = parms;
        }

        int length = rawParms.length;
        // Results go into a fresh array, so an Object array passed in by the caller is never
        // altered.
        ivMsgParms = new Object[length];
        Object parm = null;

        // Each index is handled on its own, so walking backwards gives the same result as walking
        // forwards.
        for (int i = length - 1; i >= 0; --i) {
            if (rawParms[i] == null) {
                // Handle the case where a null object parm is passed so we
                // don't get a null pointer exception

                ivMsgParms[i] = "<null>";
            } else if (rawParms[i] instanceof String) // string simply copied
            {
                ivMsgParms[i] = rawParms[i];
            } else if (rawParms[i] instanceof Number // numbers and dates are kept as they are
                       || rawParms[i] instanceof Date)
            {
                ivMsgParms[i] = rawParms[i];
            } else {
                // other object parms are converted to strings

                try {
                    String str;

                    // Untraceable is tested before Traceable and Throwable, so an object that is
                    // both Untraceable and Traceable is shown only by its class name.
                    if (rawParms[i] instanceof Untraceable) {
                        str = rawParms[i].getClass().getName();
                    } else if (rawParms[i] instanceof Traceable) {
                        str = ((Traceable) rawParms[i]).toTraceString();
                    } else if (rawParms[i] instanceof Throwable) {
                        str = RasHelper.throwableToString((Throwable) rawParms[i]);
                    } else {
                        str = rawParms[i].toString();
                    }

                    if (str == null) {
                        str = "<malformed parameter>";
                    }

                    ivMsgParms[i] = str;
                } // try

                catch (Throwable ex) {
                    ivMsgParms[i] = "<malformed parameter>";
                }

            } // object parm
        } // for each parm

        return;
    }

    void writeToStream(DataOutputStream stream)
                    throws IOException {
        // readFromStream reads these values back in exactly this order; adding or moving a field
        // here needs the same change there.
        stream.writeInt(ivClassVersion);

        // writeUTF throws on null, so absent strings are written as ""; readFromStream gives them
        // back as "" rather than null.
        if (ivOrganization == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivOrganization);
        }

        if (ivProduct == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivProduct);
        }

        if (ivComponent == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivComponent);
        }

        // Unlike most fields here, version, thread id and server name are written with no null
        // check.
        stream.writeUTF(ivVersion);

        if (ivEventSource == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivEventSource);
        }

        if (ivMethodName == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivMethodName);
        }

        stream.writeUTF(ivThreadId);

        if (ivProcessId == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivProcessId);
        }

        stream.writeUTF(ivServerName);

        if (ivMsgKey == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivMsgKey);
        }

        if (ivBundleName == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivBundleName);
        }

        if (ivExtendedMessage == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivExtendedMessage);
        }

        if (ivUnitOfWork == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivUnitOfWork);
        }

        stream.writeLong(ivTimeStamp);

        stream.writeInt(ivType);

        // Each parameter is written through toString, so a Number or Date comes back as its string
        // form; null parameters are written as a count of 0.
        if (ivMsgParms != null) {
            int length = ivMsgParms.length;
            stream.writeInt(length);

            for (int i = 0; i < length; ++i) {
                stream.writeUTF(ivMsgParms[i].toString());
            }
        } else {
            stream.writeInt(0);
        }

        // Raw data is written as a length followed by that many bytes, with 0 standing for null.
        if (ivRawData == null) {
            stream.writeInt(0);
        } else {
            int length = ivRawData.length;
            stream.writeInt(length);
            stream.write(ivRawData, 0, length);
        }

        // The class name comes last because it is the only field whose reading depends on the
        // stored version.
        if (ivClassName == null) {
            stream.writeUTF("");
        } else {
            stream.writeUTF(ivClassName);
        }
    }

    void readFromStream(DataInputStream stream)
                    throws IOException {
        ivClassVersion = stream.readInt();

        ivOrganization = stream.readUTF();
        ivProduct = stream.readUTF();
        ivComponent = stream.readUTF();

        ivVersion = stream.readUTF();
        ivEventSource = stream.readUTF();
        ivMethodName = stream.readUTF();

        ivThreadId = stream.readUTF();
        ivProcessId = stream.readUTF();
        ivServerName = stream.readUTF();

        ivMsgKey = stream.readUTF();
        ivBundleName = stream.readUTF();
        ivExtendedMessage = stream.readUTF();

        ivUnitOfWork = stream.readUTF();

        ivTimeStamp = stream.readLong();
        ivType = stream.readInt();

        int length = stream.readInt();

        // A count of 0 restores null, so an empty parameter array also comes back as null.
        if (length != 0) {
            ivMsgParms = new Object[length];

            for (int i = 0; i < length; ++i) {
                String parm = stream.readUTF();

                ivMsgParms[i] = parm;
            }
        } else {
            ivMsgParms = null;
        }

        length = stream.readInt();

        if (length == 0) {
            ivRawData = null;
        } else {
            ivRawData = new byte[length];
            // readFully blocks until all the bytes arrive, or throws if the stream ends first.
            stream.readFully(ivRawData, 0, length);
        }

        if (ivClassVersion == svClassVersion) {
            ivClassName = stream.readUTF();
        }

        // The formatted text is not written to the stream, so it is resolved again from the
        // restored fields in this JVM's default locale.
        tivFormattedMessage = getLocalizedMessage(Locale.getDefault());
    }
}
