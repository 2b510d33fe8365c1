<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>History list</title></head><body><h1>History list</h1>
<table border="1">
<tr><th>Title</th><th>Updated by</th><th>Date</th></tr>
<xsl:for-each select="response/history_list/history/task">
<tr><td><xsl:value-of select="@title"/></td><td><xsl:value-of select="@updated_by"/></td><td><xsl:value-of select="@updated_date"/></td></tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
