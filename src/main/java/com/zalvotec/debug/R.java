package com.zalvotec.debug;

public final class R {
    
    public static final class string {
        public static final int debug_call_location=0x7f090087;
    }
}
