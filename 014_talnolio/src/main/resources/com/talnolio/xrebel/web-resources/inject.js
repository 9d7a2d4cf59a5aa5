(function () {
  var link = document.getElementById("profiler-toolbar-link");
  if (!link) {
    return;
  }
  var path = window.location.pathname;
  var base = path.substring(0, path.lastIndexOf("/") + 1);
  link.setAttribute("href", base + "xrebel");
})();
