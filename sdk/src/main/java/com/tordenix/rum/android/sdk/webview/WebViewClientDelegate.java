/*
 * Wraps another WebViewClient and forwards each overridden callback to it, passing back its return
 * value unchanged. When the wrapped client is null, each callback falls back to the WebViewClient
 * default through super. onPageStarted and onPageFinished also write a verbose log line after the
 * wrapped client returns; no other callback adds behaviour of its own.
 */
package com.tordenix.rum.android.sdk.webview;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.logger.RumLogger;

import org.jetbrains.annotations.Nullable;

public class WebViewClientDelegate extends WebViewClient {

  public static final String TAG = "WebView [WebViewClient]";

  /**
   * May be null; every override checks it before forwarding, and it cannot be replaced after
   * construction.
   */
  public final WebViewClient delegate;

  public WebViewClientDelegate (WebViewClient client) {

    delegate = client;

  }

  
  /**
   * Without a wrapped client the default returns false, which lets the WebView load the URL
   * itself.
   */
  @Override
  public boolean shouldOverrideUrlLoading (WebView view, String url) {

      if (delegate != null) {
          return delegate.shouldOverrideUrlLoading (view, url);
      }
      return super.shouldOverrideUrlLoading (view, url);

  }

  
  @TargetApi (Build.VERSION_CODES.N)
  @Override
  public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {

      if (delegate != null) {
          return delegate.shouldOverrideUrlLoading (view, request);
      }
      return super.shouldOverrideUrlLoading (view, request);

  }

  
  /**
   * The log line is written only after the wrapped client returns normally, never on the super
   * path.
   */
  @Override
  public void onPageStarted (WebView view, String url, Bitmap favicon) {

      if (delegate != null) {
          delegate.onPageStarted (view, url, favicon);
          RumLogger.verbose (TAG, "<onPageStarted> call delegate end");
          return;
      }
      super.onPageStarted (view, url, favicon);

  }

  
  @Override
  public void onPageFinished (WebView view, final String url) {

      if (delegate != null) {
          delegate.onPageFinished (view, url);
          RumLogger.verbose (TAG, "<onPageFinished> call delegate end");
          return;
      }
      super.onPageFinished (view, url);

  }

  
  @Override
  public void onLoadResource (WebView view, String url) {

      if (delegate != null) {
          delegate.onLoadResource (view, url);
          return;
      }
      super.onLoadResource (view, url);

  }

  
  @TargetApi (Build.VERSION_CODES.M)
  @Override
  public void onPageCommitVisible (WebView view, String url) {

      if (delegate != null) {
          delegate.onPageCommitVisible (view, url);
          return;
      }
      super.onPageCommitVisible (view, url);

  }

  
  /**
   * A null result from either path lets the WebView fetch the resource itself; a non-null response
   * is served in its place.
   */
  @Nullable
  @Override
  public WebResourceResponse shouldInterceptRequest (WebView view, String url) {

      if (delegate != null) {
          return delegate.shouldInterceptRequest (view, url);
      }
      return super.shouldInterceptRequest (view, url);

  }

  
  @Nullable
  @Override
  public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {

      if (delegate != null) {
          return delegate.shouldInterceptRequest (view, request);
      }
      return super.shouldInterceptRequest (view, request);

  }

  
  /**
   * With no wrapped client the default sends cancelMsg, which stops the load.
   */
  @Override
  public void onTooManyRedirects (WebView view, Message cancelMsg, Message continueMsg) {

      if (delegate != null) {
          delegate.onTooManyRedirects (view, cancelMsg, continueMsg);
          return;
      }
      super.onTooManyRedirects (view, cancelMsg, continueMsg);

  }

  
  @Override
  public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {

      if (delegate != null) {
          delegate.onReceivedError (view, errorCode, description, failingUrl);
          return;
      }
      super.onReceivedError (view, errorCode, description, failingUrl);

  }

  
  @TargetApi (Build.VERSION_CODES.M)
  @Override
  public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {

      if (delegate != null) {
          delegate.onReceivedError (view, request, error);
          return;
      }
      super.onReceivedError (view, request, error);

  }

  
  @TargetApi (Build.VERSION_CODES.M)
  @Override
  public void onReceivedHttpError (WebView view, WebResourceRequest request,
          WebResourceResponse errorResponse) {

      if (delegate != null) {
          delegate.onReceivedHttpError (view, request, errorResponse);
          return;
      }
      super.onReceivedHttpError (view, request, errorResponse);

  }

  
  /**
   * With no wrapped client the default sends dontResend, so the form is not posted again.
   */
  @Override
  public void onFormResubmission (WebView view, Message dontResend, Message resend) {

      if (delegate != null) {
          delegate.onFormResubmission (view, dontResend, resend);
          return;
      }
      super.onFormResubmission (view, dontResend, resend);

  }

  
  @Override
  public void doUpdateVisitedHistory (WebView view, String url, boolean isReload) {

      if (delegate != null) {
          delegate.doUpdateVisitedHistory (view, url, isReload);
          return;
      }
      super.doUpdateVisitedHistory (view, url, isReload);

  }

  
  /**
   * Without a wrapped client the default cancels the load; only a wrapped client can choose to
   * proceed through the handler.
   */
  @Override
  public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {

      if (delegate != null) {
          delegate.onReceivedSslError (view, handler, error);
          return;
      }
      super.onReceivedSslError (view, handler, error);

  }

  
  /**
   * The default cancels the certificate request, so without a wrapped client no client certificate
   * is offered.
   */
  @Override
  public void onReceivedClientCertRequest (WebView view, ClientCertRequest request) {

      if (delegate != null) {
          delegate.onReceivedClientCertRequest (view, request);
          return;
      }
      super.onReceivedClientCertRequest (view, request);

  }

  
  /**
   * The default cancels the authentication request, so the page gets no credentials unless the
   * wrapped client supplies them.
   */
  @Override
  public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host,
          String realm) {

      if (delegate != null) {
          delegate.onReceivedHttpAuthRequest (view, handler, host, realm);
          return;
      }
      super.onReceivedHttpAuthRequest (view, handler, host, realm);

  }

  
  /**
   * Returning true keeps the key event from reaching the WebView; the default returns false.
   */
  @Override
  public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event) {

      if (delegate != null) {
          return delegate.shouldOverrideKeyEvent (view, event);
      }
      return super.shouldOverrideKeyEvent (view, event);

  }

  
  @Override
  public void onUnhandledKeyEvent (WebView view, KeyEvent event) {

      if (delegate != null) {
          delegate.onUnhandledKeyEvent (view, event);
          return;
      }
      super.onUnhandledKeyEvent (view, event);

  }

  
  @Override
  public void onScaleChanged (WebView view, float oldScale, float newScale) {

      if (delegate != null) {
          delegate.onScaleChanged (view, oldScale, newScale);
          return;
      }
      super.onScaleChanged (view, oldScale, newScale);

  }

  
  @Override
  public void onReceivedLoginRequest (WebView view, String realm, @Nullable String account,
          String args) {

      if (delegate != null) {
          delegate.onReceivedLoginRequest (view, realm, account, args);
          return;
      }
      super.onReceivedLoginRequest (view, realm, account, args);

  }

  
  /**
   * A false return means the lost renderer was not handled and the app process is ended; the
   * default returns false, so only a wrapped client can keep the app alive.
   */
  @TargetApi (Build.VERSION_CODES.O)
  @Override
  public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {

      if (delegate != null) {
          return delegate.onRenderProcessGone (view, detail);
      }
      return super.onRenderProcessGone (view, detail);

  }

  
  /**
   * With no wrapped client the default shows the safe-browsing interstitial.
   */
  @TargetApi (Build.VERSION_CODES.O_MR1)
  @Override
  public void onSafeBrowsingHit (WebView view, WebResourceRequest request, int threatType,
      SafeBrowsingResponse callback) {

      if (delegate != null) {
          delegate.onSafeBrowsingHit (view, request, threatType, callback);
          return;
      }
      super.onSafeBrowsingHit (view, request, threatType, callback);

  }

}
