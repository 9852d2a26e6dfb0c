// Stand-in for the maker's H5 RUM script webview-sdk.js (not available): reads window.__webview_rum, asks the ALRBridge for its config and posts view/resource/exception events through it.
(function (w) {
  if (w.RumSDK && w.RumSDK._initialized) return;
  var config = w.__webview_rum || {};
  var callbacks = {};
  var seq = 0;
  var queue = [];
  var view = { id: Date.now().toString(36) + Math.random().toString(36).slice(2), name: w.location.pathname || w.location.href };

  function post(message) {
    if (w.ALRBridge && w.ALRBridge.postMessage) w.ALRBridge.postMessage(JSON.stringify(message));
  }
  function enabled(name) {
    return !config.collectors || config.collectors[name] !== false;
  }
  function flush() {
    if (queue.length) post({ type: 'event', data: JSON.stringify({ view: view, events: queue.splice(0, queue.length) }) });
  }
  function add(event) {
    event.timestamp = Date.now();
    event.times = 1;
    queue.push(event);
    if (queue.length >= ((config.reportConfig || {}).maxEventCount || 20)) flush();
  }

  // native answers getConfig/updateConfig with window.__ALRBridge.handleMessageFromNative('{type,callback_id,data}')
  w.__ALRBridge = w.__ALRBridge || {};
  w.__ALRBridge.handleMessageFromNative = function (text) {
    var message = typeof text === 'string' ? JSON.parse(text) : text;
    if (message.data) config = message.data;
    var callback = callbacks[message.callback_id];
    delete callbacks[message.callback_id];
    if (callback) callback(config);
  };
  function getConfig(callback) {
    var id = 'cb_' + (++seq);
    callbacks[id] = callback;
    post({ type: 'getConfig', callback_id: id });
  }

  w.addEventListener('error', function (e) {
    if (!enabled('jsError')) return;
    add({ event_type: 'exception', type: 'error', name: String(e.message), message: String(e.message),
      file: e.filename, line: e.lineno, column: e.colno, stack: e.error && e.error.stack });
  });
  function reportResources() {
    if (!enabled('staticResource') || !w.performance || !w.performance.getEntriesByType) return;
    w.performance.getEntriesByType('resource').forEach(function (entry) {
      add({ event_type: 'resource', type: entry.initiatorType, name: entry.name, url: entry.name, method: 'GET',
        success: true, duration: Math.round(entry.duration), size: entry.transferSize });
    });
  }

  w.RumSDK = { _initialized: true, flush: flush };
  getConfig(function () {
    add({ event_type: 'view', type: 'pv', url: w.location.href, referrer: w.document.referrer, loading_type: 'initial_load' });
    if (w.document.readyState === 'complete') reportResources(); else w.addEventListener('load', reportResources);
  });
  setInterval(flush, (config.reportConfig || {}).flushTime || 3000);
  w.addEventListener('pagehide', flush);
})(window);
