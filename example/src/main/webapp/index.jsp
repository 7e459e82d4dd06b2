<%@ page contentType="text/html;charset=UTF-8" %>
<html><head><title>示例应用</title></head><body>
<p>当前用户：${sessionScope.userMap.EMPEE_ACCT}</p>
<p><a href="menu/a.html">菜单A</a> <a href="menu/b.html">菜单B</a> <a href="public/index.html">公开页面</a></p>
</body></html>
