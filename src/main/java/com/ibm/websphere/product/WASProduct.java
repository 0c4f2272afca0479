package com.ibm.websphere.product;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product's build information: the version comes from version.properties,
 * which the build fills in.
 */
public class WASProduct
{
    private Platform platform;

    public WASProduct()
    {
        Properties props = new Properties();
        // The resource is looked up in this class's package. If it is missing, the properties stay
        // empty.
        try (InputStream in = WASProduct.class.getResourceAsStream("version.properties")) {
            if (in != null)
                props.load(in);
        } catch (IOException e) {
            // The version is then unknown.
        }
        // Without the file, with a read error, or without the key, the version is "unknown".
        platform = new Platform(props.getProperty("version", "unknown"));
    }

    public Platform getPlatform()
    {
        return platform;
    }

    /**
     * The platform the product is built as.
     */
    public static class Platform
    {
        private String version;

        Platform(String version)
        {
            this.version = version;
        }

        public String getVersion()
        {
            return version;
        }
    }
}
