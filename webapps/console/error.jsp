<html>
<body>
<h3>Error</h3>
<p style="color:red"><%= String.valueOf(request.getParameter("ErrorString")).replace("&", "&amp;").replace("<", "&lt;") %></p>
<a href="javascript:history.back()">Back</a>
</body>
</html>
