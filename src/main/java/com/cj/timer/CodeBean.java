/*
 * Per-id throttle state: mark is true while an admitted run is in progress, time is when it was
 * admitted, content is its last output.
 */
package com.cj.timer;

public class CodeBean
{
	private boolean mark;
	private long lastTime;
	private String content;
	
	public CodeBean()
	{
		
	}
	
	public void setContent(String content)
	{
		this.content = content;
	}

	public String getContent()
	{
		return content;
	}

	public void setMark(boolean mark)
	{
		synchronized (this)
		{
			this.mark = mark;
		}
	}

	public boolean getMark()
	{
		synchronized (this)
		{
			return mark;
		}
	}

	public void setTime(long lastTime)
	{
		this.lastTime = lastTime;
	}

	public long getTime()
	{
		return lastTime;
	}
}
