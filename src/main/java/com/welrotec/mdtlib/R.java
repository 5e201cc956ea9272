package com.welrotec.mdtlib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        /**  Default app name 
         */
        public static final int app_name=0x7f050058;
        /**  Hello text 
         */
        public static final int hello=0x7f0500a5;
    }
    public static final class layout {
        /**  Default layout file 
         */
        public static final int main=0x7f03001f;
    }
    public static final class drawable {
        /**  Default launcher image 
         */
        public static final int ic_launcher=0x7f020079;
    }
}
