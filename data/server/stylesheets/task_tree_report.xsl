<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Task tree</title></head><body><h1>Task tree</h1>
<table border="1">
<tr><th>Id</th><th>Title</th><th>Status</th></tr>
<xsl:for-each select="//task">
<tr><td><xsl:value-of select="@id"/></td><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@status"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
