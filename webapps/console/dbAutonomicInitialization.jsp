<html>
<body>
<h3>The database could not be reached.</h3>
<p>Its initialization script has been started. Please <a href="login.jsp">log in</a> again in a few minutes.</p>
</body>
</html>
