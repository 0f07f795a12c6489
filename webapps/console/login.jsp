<%@ page contentType="text/html" %>
<html>
<head><title>CynoVan Console - Login</title></head>
<body>
<h2>CynoVan Console</h2>
<form method="post" action="login.jsp">
<table>
<tr><td>User name</td><td><input type="text" name="username"></td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
<tr><td></td><td><input type="submit" value="Log in"></td></tr>
</table>
</form>
</body>
</html>
