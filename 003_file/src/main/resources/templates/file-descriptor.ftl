<?xml version="1.0" encoding="UTF-8"?>
<submission>
    <files>
<#list params["submission.file.name"] as file>
        <file>${file?xml}</file>
</#list>
    </files>
    <metadata>
<#list params?keys as key>
<#if key != "submission.file.name">
        <field name="${key?xml}">
<#list params[key] as value>
            <value>${value?xml}</value>
</#list>
        </field>
</#if>
</#list>
    </metadata>
</submission>
