// Reader mode of the in-app publication browser (NativePublicationBrowserWindow injects this once
// per page). toggle() shows the page's main text as a plain reading view and answers 'active', or
// restores the page and answers 'inactive'; a page without readable text answers 'unavailable'.
(function () {
  if (window.__LORRIDOR_NATIVE_READER_V1__) return;
  var READER_ID = 'lorridor-native-reader';
  var MIN_TEXT = 200;
  var state = null;

  // The element whose paragraphs hold the most text, widened to its article or main element.
  function findContent() {
    var totals = new Map();
    var best = null;
    var bestTotal = 0;
    document.querySelectorAll('p').forEach(function (paragraph) {
      var length = paragraph.textContent.replace(/\s+/g, ' ').trim().length;
      if (length < 25 || !paragraph.parentElement) return;
      var total = (totals.get(paragraph.parentElement) || 0) + length;
      totals.set(paragraph.parentElement, total);
      if (total > bestTotal) {
        best = paragraph.parentElement;
        bestTotal = total;
      }
    });
    if (!best || bestTotal < MIN_TEXT) return null;
    return best.closest('article, main, [role="main"]') || best;
  }

  function readingView(content) {
    var copy = content.cloneNode(true);
    copy.querySelectorAll('script, style, noscript, iframe, nav, aside, form, button, input, select, textarea, [aria-hidden="true"]')
      .forEach(function (element) { element.remove(); });
    copy.querySelectorAll('*').forEach(function (element) {
      element.removeAttribute('style');
      element.removeAttribute('class');
      element.removeAttribute('id');
    });
    var view = document.createElement('div');
    view.id = READER_ID;
    var style = document.createElement('style');
    style.textContent = '#' + READER_ID + '{all:initial;display:block;box-sizing:border-box;max-width:40em;margin:0 auto;'
      + 'padding:24px 20px 96px;background:#fff;color:#1b1b1f;font:19px/1.6 Georgia,serif;}'
      + '#' + READER_ID + ' *{max-width:100%;font-family:inherit;color:inherit;background:none;}'
      + '#' + READER_ID + ' h1{font-size:1.6em;line-height:1.25;margin:0 0 .8em;}'
      + '#' + READER_ID + ' img,#' + READER_ID + ' video{height:auto;}'
      + '#' + READER_ID + ' a{color:#1a4fb5;}';
    view.appendChild(style);
    if (!copy.querySelector('h1')) {
      var title = document.querySelector('h1');
      var heading = document.createElement('h1');
      heading.textContent = title ? title.textContent.trim() : document.title;
      if (heading.textContent) view.appendChild(heading);
    }
    view.appendChild(copy);
    return view;
  }

  function activate() {
    var content = findContent();
    if (!content) return 'unavailable';
    var hidden = [], scrollY = window.scrollY;
    Array.prototype.forEach.call(document.body.children, function (child) {
      hidden.push([child, child.style.getPropertyValue('display'), child.style.getPropertyPriority('display')]);
      child.style.setProperty('display', 'none', 'important');
    });
    state = { hidden: hidden, scrollY: scrollY, view: readingView(content) };
    document.body.appendChild(state.view);
    window.scrollTo(0, 0);
    return 'active';
  }

  function deactivate() {
    if (!state) return 'inactive';
    state.view.remove();
    state.hidden.forEach(function (entry) {
      if (entry[1]) entry[0].style.setProperty('display', entry[1], entry[2]);
      else entry[0].style.removeProperty('display');
    });
    window.scrollTo(0, state.scrollY);
    state = null;
    return 'inactive';
  }

  window.__LORRIDOR_NATIVE_READER_V1__ = {
    toggle: function () { return state ? deactivate() : activate(); },
    deactivate: deactivate
  };
})();
