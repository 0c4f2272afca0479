package com.ibm.websphere.models.config.ipc;

/**
 * The settings of a transport, handed to its listener when it is initialized.
 */
public class Transport
{
}
