/*
 * A named device with a visibility flag, plus a name check.
 */
package com.telvitix.monetal;

import java.io.Serializable;

public class Device implements Serializable {
    
    static final long serialVersionUID = 1L;
    
    public String name;
    public boolean visible;
    
    
    public Device(String name, boolean visible) {
        super();
        this.name = name;
        this.visible = visible;
    }
    
    /**
     * Rejects empty names and names made only of spaces; tabs are not stripped.
     */
    public static boolean isAllowedName(String name) {
        
        if(name.length() == 0) {
            return false;
        }
        if(name.replace(" ", "").length() == 0) {
            return false;
        }
        return true;
    }
    
}
