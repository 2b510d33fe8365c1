<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Task list</title></head><body><h1>Task list</h1>
<table border="1">
<tr><th>Title</th><th>Task status</th><th>Assigned to</th><th>Priority</th></tr>
<xsl:for-each select="response/task_list/task">
<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@status"/></td><td><xsl:value-of select="@assigned_to_name"/></td><td><xsl:value-of select="@priority"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
