<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>Status list</title></head><body><h1>Status list</h1>
<table border="1">
<tr><th>Date</th><th>Started</th><th>Completed</th><th>Completed late</th><th>Total started</th><th>Total completed</th><th>Total completed late</th></tr>
<xsl:for-each select="response/status_report/*">
<tr><td><xsl:value-of select="@date"/></td><td><xsl:value-of select="@started"/></td><td><xsl:value-of select="@completed"/></td><td><xsl:value-of select="@completed_late"/></td><td><xsl:value-of select="@tot_started"/></td><td><xsl:value-of select="@tot_completed"/></td><td><xsl:value-of select="@tot_completed_late"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
