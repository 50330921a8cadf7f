package com.galtetix.ea.accessmanager;

interface LogFormat1IF {

    public static final int MAGIC = 0x6E51E1F6;

    // Event record tag
    // WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING
    // WARNING: the following values cannot be changed to maintain backward compatibility
    // for LogFormat1 WARNING
    // WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING WARNING
    public static final byte RECORD_EVENT_0 = 1;
    public static final byte RECORD_EVENT = 2;
}
