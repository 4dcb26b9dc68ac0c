<%@ page contentType="text/plain" %><%@ taglib uri="urn:com.cj.timer" prefix="t" %><%
  String scope = request.getParameter("scope") == null ? "application" : request.getParameter("scope");
  String clear = request.getParameter("clear");
  if (clear != null) { %><t:clearTimer id='<%= clear.isEmpty() ? null : clear %>' scope="<%= scope %>" cond='<%= !"false".equals(request.getParameter("cond")) %>'/><% } %>
<t:timer id="a" scope="<%= scope %>" interval="${param.interval}">a@<%= System.nanoTime() %><% if (request.getParameter("sleep") != null) Thread.sleep(2000); if (request.getParameter("fail") != null) throw new IllegalStateException("fail"); %></t:timer> a=${a} <%= a %>
<t:timer id="b" scope="<%= scope %>" interval="${param.interval}">b@<%= System.nanoTime() %></t:timer> b=${b} <%= b %>
<t:timer scope="<%= scope %>" interval="${param.interval}">no id@<%= System.nanoTime() %></t:timer>
