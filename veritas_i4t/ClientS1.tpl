<script language="JavaScript">
@@var@@
var pssPageStart = new Date().getTime();
</script>
