/*
 * Debug helpers. All output goes through printError, which writes to System.err only when the
 * constant debug flag is true, so with it false every helper prints nothing. memMon caches the
 * Runtime on first use and reports free and total memory; printByteArray prints bytes as
 * space-separated two-digit hex.
 */
package com.yahoo.everywhere.j2me.Messenger;

/**********************************************************/
/* Utility class.                                         */

class MessengerUtils
{
    public static final boolean debug = false;
    static Runtime runtime = null;
    
    public static void printError(String buffer)
    {
        if(debug == true) {
            System.err.println(buffer);
            System.err.flush();
        }
    }
 
    public static void memMon()
    {
        if(runtime == null) {
            runtime = Runtime.getRuntime();
        }
        
        MessengerUtils.printError("YM - Available Mem: " + runtime.freeMemory() +
                                  " bytes, Total: " + runtime.totalMemory());
    }
 
    public static void printByteArray(byte[] data)
    {
        if(debug == false)
        {
            return;
        }

        StringBuffer buff = new StringBuffer();
        for(int idx = 0, digit = 0; idx < data.length; idx++) {
            // Converts a signed byte to 0..255, e.g. -1 gives 255, printed as "ff".
            digit = (data[idx] >= 0) ? data[idx] : data[idx] + 0x100;

            String s = Integer.toString(digit, 16);
            // Pads single hex digits to two, e.g. 10 prints as "0a".
            if(digit <= 0x0f) {
                buff.append('0');
            }

            buff.append(s).append(' ');
        }
        
        MessengerUtils.printError("=============================");
        MessengerUtils.printError(buff.toString());
        MessengerUtils.printError("=============================");
    }    
 
}
