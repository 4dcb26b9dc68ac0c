/*
 * Removes entries from the throttling table that TimerTag keeps in application or session scope,
 * so a timed block can run again at once. doEndTag fetches or creates that table and, when cond is
 * true, removes the entry for id, or empties the whole table when no id was given. The body is
 * read and cleared, so none of it reaches the page. Fields are reset afterwards so a reused
 * instance starts from the defaults.
 */
package com.cj.timer;

import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ClearTimerTag extends BodyTagSupport {

	PageContext pageContext;

	private static final String DEFAULT_ID = "dflttmrdcj2008";
	private static final String TIMERTAG = "trmtgcj2008";

	private String id = null;
	private String scope = "application";
	private boolean cond = true;

	private String sBody = null;

	public void setId(String newid)
	{
		id = newid;
	}

	public String getId()
	{
		return id;
	}

	public void setScope(String ss)
	{
		scope = ss;
	}

	public String getScope()
	{
		return scope;
	}
	
	public void setCond(boolean newcond)
	{
		cond = newcond;
	}
	
	public boolean getCond()
	{
		return cond;
	}
	
	public void setPageContext(PageContext newContext)
	{
		pageContext = newContext;
	}
	
	public PageContext getPageContext()
	{
		return pageContext;
	}
	
	public int doAfterBody() throws JspException
	{
		BodyContent bc;
		bc = this.getBodyContent();
		
		if (bc != null)
		{
			sBody = bc.getString();
			bc.clearBody();
		}
		if (sBody == null)
		{
			sBody = "";
		}	
		
		return(SKIP_BODY);
	}
	
	public int doEndTag() throws JspException
	{
		Hashtable oTimerHash = getCodeHash();
		
		if (cond)
		{
			// Locks the table itself, the same monitor TimerTag's check-and-set uses, so a clear
			// cannot interleave with a request being admitted.
			synchronized (oTimerHash)
			{
				if (id != null)
				{
					oTimerHash.remove(id);
				}
				else
				{
					// With no id every timer in the chosen scope is dropped, including the shared
					// default-id entry TimerTag uses for id-less tags.
					oTimerHash.clear();
				}
			}
		}
		
		dropData();
		return(EVAL_PAGE);
	}

	public void release() 
	{
		dropData();
	}
	
	private void dropData()
	{
		id = null;
		scope = "application";
		cond = true;
		sBody = null;
	}
	
	private Hashtable getCodeHash()
	{
		Hashtable oTimerHash = null;

		// TimerTag.class is the same monitor TimerTag locks, so the two tags can never each create
		// and store a separate table.
		synchronized (TimerTag.class) //多个请求同时首次建表
		{
			// Any other scope value, including null, selects the session table.
			if ("application".equalsIgnoreCase(scope))
			{
				oTimerHash = (Hashtable) pageContext.getAttribute(TIMERTAG, PageContext.APPLICATION_SCOPE);
				if (oTimerHash == null)
				{
					oTimerHash = new Hashtable();
					pageContext.setAttribute(TIMERTAG, oTimerHash, PageContext.APPLICATION_SCOPE);
				}
			}
			else
			{
				oTimerHash = (Hashtable) pageContext.getAttribute(TIMERTAG, PageContext.SESSION_SCOPE);
				if (oTimerHash == null)
				{
					oTimerHash = new Hashtable();
					pageContext.setAttribute(TIMERTAG, oTimerHash, PageContext.SESSION_SCOPE);
				}
			}
		}
		
		return oTimerHash;
	}

}
