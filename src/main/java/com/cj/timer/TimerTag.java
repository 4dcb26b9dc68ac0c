/*
 * Throttles a JSP body so that, per id and scope, it runs at most once every interval seconds,
 * while refused requests reuse the last stored output. doStartTag calls checkCode, which under the
 * table lock admits the first caller and later ones only when no run is marked in progress and
 * enough time has passed. doAfterBody writes the fresh output. doEndTag stores it in the CodeBean
 * and clears the mark, or falls back to the cached content when the body was skipped, then exposes
 * the text as a page attribute named by id. doCatch clears the mark when the body throws, so the
 * block does not stay locked.
 */
package com.cj.timer;

import java.util.Hashtable;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class TimerTag extends BodyTagSupport implements TryCatchFinally {

	PageContext pageContext;

	private static final String DEFAULT_ID = "dflttmrdcj2008";
	private static final String TIMERTAG = "trmtgcj2008";

	private String id = null;
	private String scope = "application";
	private int interval = 0;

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
	
	public void setInterval(int newint)
	{
		interval = newint;
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public void setPageContext(PageContext newContext)
	{
		pageContext = newContext;
	}
	
	public PageContext getPageContext()
	{
		return pageContext;
	}
	
	public int doStartTag() throws JspException
	{
		boolean flag;
		
		if (id == null)
		{
			// A null id maps to one default entry, so all id-less timers in a scope throttle
			// together.
			id = DEFAULT_ID;
		}
		if (interval <= 0) //无需等时间间隔
		{
			return(EVAL_BODY_BUFFERED);
		}
		else //必须等时间间隔
		{
			flag = checkCode(id, scope, interval);
			if (!flag) //被封锁,不允许执行
			{
				return(SKIP_BODY);
			}
			else //不被封锁,允许执行
			{
				return(EVAL_BODY_BUFFERED);
			}
		}
	}
	
	public int doAfterBody() throws JspException
	{
		BodyContent bc;
		bc = this.getBodyContent();
		
		if (bc != null)
		{
			sBody = bc.getString();
			bc.clearBody();
			JspWriter writer = bc.getEnclosingWriter();
			try
			{
				writer.print(sBody);
			}
			catch (Exception e)
			{
				throw (new JspTagException("timer tag: Could not write body"));
			}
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
		
		if (interval > 0)
		{
			synchronized (oTimerHash)
			{
				CodeBean oBean = (CodeBean)(oTimerHash.get(id));
				if (oBean != null)
				{
					// sBody stays null when doStartTag returned SKIP_BODY, so a refused request
					// takes the content cached by the last admitted run.
					if (sBody != null)
					{
						oBean.setContent(sBody);
						oBean.setMark(false);
					}
					else
					{
						sBody = oBean.getContent();
					}
				}
			}
		}

		if (sBody == null)
		{
			sBody = "";
		}
		if (id != null)
		{
			// Publishes the text under id in page scope, where strVariable declares it as a String
			// variable after the tag.
			pageContext.setAttribute(id, sBody, PageContext.PAGE_SCOPE);
		}
		
		dropData();
		return(EVAL_PAGE);
	}

	public void doCatch(Throwable t) throws Throwable
	{
		if (interval > 0) //执行出错, 解除封锁
		{
			markCode(id, scope);
		}
		throw t;
	}

	public void doFinally()
	{
	}

	public void release() 
	{
		dropData();
	}
	
	private void dropData()
	{
		id = null;
		scope = "application";
		interval = 0;
		sBody = null;
	}
	
	private boolean checkCode(String mid, String mscope, int minterval)
	{
		boolean res;
		long time, temptime;
		Hashtable oTimerHash = getCodeHash();
		CodeBean tempbean;
		
		synchronized (oTimerHash)
		{
			time = System.currentTimeMillis();
			tempbean = (CodeBean)(oTimerHash.get(mid));
			if (tempbean == null)  //第一次做这件事
			{
				tempbean = new CodeBean();
				tempbean.setMark(true);
				tempbean.setTime(time);
				oTimerHash.put(mid, tempbean);
				res = true;
			}
			else //曾做过这件事,得判断时间间隔是否满足要求
			{
				// A set mark means an earlier run has not reached doEndTag or doCatch, so this
				// request is refused however much time has passed.
				if (tempbean.getMark() == true)
				{
					res = false;
				}
				else
				{
					temptime = time - tempbean.getTime();
					// Example: interval 5 needs 5000 ms since the last admission; a check 4999 ms
					// later is refused, one 5000 ms later is admitted.
					if (temptime < 1000L * minterval) //比预期时间短, 不允许执行
					{
						res = false;
					}
					else //比预期时间长或等, 允许执行, 并设置新的时间
					{
						tempbean.setMark(true);
						tempbean.setTime(time);
						res = true;
					}
				}
			}

			return res;
		}
	}
	
	private void markCode(String mid, String mscope)
	{
		Hashtable oTimerHash = getCodeHash();
		CodeBean tempbean;

		synchronized (oTimerHash)
		{
			tempbean = (CodeBean)(oTimerHash.get(mid));
			if(tempbean == null)  //本不该有这种情况出现
			{
				tempbean = new CodeBean();
				oTimerHash.put(mid, tempbean);
			}
			// The time is left unchanged, so after a failed run the next request passes once
			// interval seconds have elapsed since that run started.
			tempbean.setMark(false);
		}
	}
	
	private Hashtable getCodeHash()
	{
		Hashtable oTimerHash = null;

		synchronized (TimerTag.class) //多个请求同时首次建表
		{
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
