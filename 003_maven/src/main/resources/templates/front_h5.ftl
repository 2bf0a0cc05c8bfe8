<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${modelDesc}</title>
</head>
<body>
<h1>${modelDesc}</h1>
<table border="1">
    <thead><tr><#list classMetaDataList as m><th>${m.comment?has_content?then(m.comment, m.javaName)}</th></#list></tr></thead>
    <tbody id="${resourcePrefix}-rows"></tbody>
</table>
<script src="/webcontent/js${JS}"></script>
</body>
</html>
