<%
	// Opens url in the named frame of the main page (else the content frame); refreshlist=1 also reloads the tree.
	String frame = String.valueOf(request.getParameter("frame")).replaceAll("\\W", "");
	String url = String.valueOf(request.getParameter("url")).replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c");
%>
<html>
<body>
<script>
var target = top.frames["<%= frame %>"] || top.frames["content"] || self;
target.location.href = "<%= url %>";
<% if ("1".equals(request.getParameter("refreshlist"))) { %>if (top.frames["tree"]) top.frames["tree"].location.reload();<% } %>
</script>
</body>
</html>
