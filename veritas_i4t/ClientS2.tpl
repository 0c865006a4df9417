<script language="JavaScript">
var pssElapsed = new Date().getTime() - pssPageStart;
var pssBeacon = new Image();
pssBeacon.src = AgentLocation + "?isFrameSet=" + isFrameSet + "&elapsed=" + pssElapsed + "&page=" + encodeURIComponent(location.href);
</script>
