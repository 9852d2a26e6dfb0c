/*
 * Holds JavaScript fragments meant to wrap other script text. Whatever is placed between
 * SCRIPT_HEAD and SCRIPT_TAIL becomes the try body of executeOriginalSDK, inside a single
 * immediately invoked function. The tail runs that function at once if the document is ready;
 * otherwise it waits for DOMContentLoaded or goes through a retry loop. It runs it again on window
 * load unless window.RumSDK reports that it is initialized.
 */
package com.tordenix.rum.android.sdk.webview;

public class WebViewScripts {

  /**
   * Prefix for running the assembled script as a javascript: URL.
   */
  public static final String JS_PREFIX = "javascript:";

  public static final String SCRIPT_HEAD = 
      "(function(){"  +
      "'use strict';" +
      
      "function isReadyToExecute(){" + "if(typeof window==='undefined'){" + "window.console.error('[RumSDK] window is undefined');" + "return false" + "}" + "if(!window.document){" + "window.console.error('[RumSDK] document is not ready');" + "return false" + "}" + "if(!window.document.createElement||!window.document.addEventListener){" + "window.console.error('[RumSDK] document.createElement or document.addEventListener not ready');" + "return false" + "}" + "window.console.log('[RumSDK] ready to execute');" + "return true" + "}" +
      
      "function executeOriginalSDK(){" + "try{" +
      "window.executing_date=new Date().toISOString();" +
      "window.console.log('[RumSDK] Executing original SDK at',window.executing_date);";

  /**
   * Retries wait min(10+5n, 100) ms: 10 ms on the first try, 35 ms on the sixth and 100 ms from
   * retry 18 onward. After 50 retries the script runs regardless of readiness.
   */
  public static final String SCRIPT_TAIL = "window.console.log('[RumSDK] Original SDK executed successfully, ',window.executing_date);" + "return true" + "}catch(error){" +
      "window.console.error('[RumSDK] Failed to execute original SDK:',error);" + "return false" + "}" + "}" +
      
      "function tryExecuteWithDelay(maxRetries,currentRetry){" + "maxRetries=maxRetries||50;" + "currentRetry=currentRetry||0;" + "if(isReadyToExecute()){" + "executeOriginalSDK();" + "return" + "}" + "if(currentRetry>=maxRetries){" + "window.console.error('[RumSDK] Max retries reached, forcing execution');" + "executeOriginalSDK();" + "return" + "}" +
      "var delay=Math.min(10+currentRetry*5,100);" + "setTimeout(function(){" +
      "tryExecuteWithDelay(maxRetries,currentRetry+1)" + "},delay)" + "}" +
      
      "function initializeExecution(){" + "if(isReadyToExecute()){" + "executeOriginalSDK();" + "return" + "}" + "if(document.readyState==='loading'){" +
      "document.addEventListener('DOMContentLoaded',function(){" + "if(isReadyToExecute()){" + "executeOriginalSDK()" + "}else{" + "tryExecuteWithDelay()" + "}" + "})" + "}else{" + "tryExecuteWithDelay()" + "}" +
      
      "window.addEventListener('load',function(){" + "if(!window.RumSDK||!window.RumSDK._initialized){" + "window.console.error('[RumSDK] Fallback execution on window load');" + "executeOriginalSDK()" + "}" + "})" + "}" +
      
      "initializeExecution()" + "})();";
  /**
   * The appended sourceURL comment gives the injected script a name in browser developer tools.
   */
  public static final String SOURCE_URL_SUFFIX = "\n" + "//# sourceURL=alr_rum_sdk.js";

}
