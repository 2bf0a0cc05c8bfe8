<#ftl output_format="HTML">
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${database}</title>
</head>
<body>
<h1>${database}</h1>
<#list tables as t>
<h2>${t.name} ${t.desc!}</h2>
<table border="1">
    <tr><th>Field</th><th>Type</th><th>Null</th><th>Key</th><th>Default</th><th>Extra</th><th>Comment</th></tr>
<#list t.columns as c>
    <tr><td>${c.field}</td><td>${c.type}</td><td>${c.nullable}</td><td>${c.key!}</td><td>${c.defaults!}</td><td>${c.extra!}</td><td>${c.comment!}</td></tr>
</#list>
</table>
</#list>
</body>
</html>
