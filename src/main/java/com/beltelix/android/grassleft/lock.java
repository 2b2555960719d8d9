/*
 * Reversible long-to-string encoding: lock offsets, scales, writes octal digits and hex-encodes
 * them; unlock reverses every step.
 */
package com.beltelix.android.grassleft;

public class lock {
    public String lock(long value){
        // Example: 1 becomes 711*21 = 14931, octal digits 35123, hex "8933".
        return Long.toHexString(Long.parseLong(Long.toOctalString((value+710)*21)));
    }
    public Long unlock(String s){
        long a = Long.parseLong(String.valueOf(Long.parseLong(s,16)),8);
        //21で割り切れない(不正な)値は-1として扱う
        if(a%21!=0){
            a=14889;
        }
        return a/21-710;
    }
}
