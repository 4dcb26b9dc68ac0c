/*
 * Declares a String scripting variable named by a literal id attribute, available after the tag
 * ends; with no such id, nothing is declared.
 */
package com.cj.timer;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo { 
    public VariableInfo[] getVariableInfo(TagData tagdata)
    { 
        String id = tagdata.getAttributeString("id"); 
        if(id == null) 
            return null; 
        VariableInfo v = new VariableInfo(id, "java.lang.String", true, VariableInfo.AT_END); 
        VariableInfo [] varinfo = { v };
        return varinfo;
    } 
}
