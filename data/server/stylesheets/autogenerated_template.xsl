<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><title>[title]</title></head><body><h1>[title]</h1>
<table border="1">
<tr>[headers]</tr>
<xsl:for-each select="response/task_list/task">
<tr>[cells]</tr>
</xsl:for-each>
</table></body></html>
</xsl:template>
</xsl:stylesheet>
