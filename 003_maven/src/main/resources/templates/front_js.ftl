// ${modelDesc}: fills the table of ${resourcePrefix}-page.html from ${baseRequestMapping}/list
fetch('${baseRequestMapping}/list').then(function (response) {
    return response.json();
}).then(function (rows) {
    var body = document.getElementById('${resourcePrefix}-rows');
    rows.forEach(function (row) {
        var tr = document.createElement('tr');
        [<#list classMetaDataList as m>'${m.javaName}'<#sep>, </#list>].forEach(function (key) {
            var td = document.createElement('td');
            td.textContent = row[key] == null ? '' : row[key];
            tr.appendChild(td);
        });
        body.appendChild(tr);
    });
});
