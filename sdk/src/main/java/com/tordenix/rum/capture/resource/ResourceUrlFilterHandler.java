/*
 * Decides whether a request URL is captured. isUnTakeUrl excludes the SDK's own upload and config
 * endpoints. shoudTakeUrl takes the URL's host and captures it when the remote config has no host
 * whitelist. Otherwise the first matching rule among the first 200 decides the result, through the
 * sampling rate taken from that rule's request header rules, and a host that matches no rule is
 * not captured. getPropagatorType turns request header rules into propagator names.
 */
package com.tordenix.rum.capture.resource;

import com.tordenix.rum.core.Options;
import com.tordenix.rum.core.config.HostRule;
import com.tordenix.rum.core.config.RequestHeaderRule;
import com.tordenix.rum.core.config.SDKConfig;
import com.tordenix.rum.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceUrlFilterHandler implements UnTakeUrlHandler {
    private static final String TAG = "ResourceUrlFilterHandler";
    private final Options options;

    public ResourceUrlFilterHandler(Options options) {
        this.options = options;
    }

    /**
     * This is a substring test on the whole URL, so these paths are excluded on any host.
     */
    @Override
    public boolean isUnTakeUrl(String url) {
        return url.contains("/rum/mobile/upload") || url.contains("/rum/mobile/config");
    }

    /**
     * 是否应该抓取数据
     */
    @Override
    public boolean shoudTakeUrl(String url) {
        // A URL that java.net.URL cannot parse is logged and not captured.
        String domain = "";
        try {
            URL urlObj = new URL(url);
            domain = urlObj.getHost();
        } catch (MalformedURLException e) {
            Logger.errorf(TAG, "url error: " + url, e);
            return false;
        }
        SDKConfig sdkConfig = options.remoteConfig;
        // Config missing at any level means every parsable URL is captured.
        if (sdkConfig == null || sdkConfig.getNetworkTraceConfig() == null
                || sdkConfig.getNetworkTraceConfig().getHostWhiteRules() == null) {
            return true;
        }
        boolean shoudTakeUrl = false;
        List<HostRule> hostWhiteRuleList = sdkConfig.getNetworkTraceConfig().getHostWhiteRules();
        //最多只检查前200条规则
        int size = hostWhiteRuleList.size();
        if (hostWhiteRuleList.size() > 200) {
            size = 200;
        }
        // Rule types match the host as follows: 0 equals it ignoring case, 1 is its prefix, 2 is
        // its suffix, 3 is a full regex match, and 4 is a substring; types 1, 2 and 4 are
        // case-sensitive. The first matching rule ends the loop even when sampling then rejects
        // the URL. For example, host api.example.com matches a type 2 rule "example.com".
        for (int i = 0; i < size; i++) {
            HostRule whiteHostRule = hostWhiteRuleList.get(i);
            if (whiteHostRule == null) {
                continue;
            }
            int type = whiteHostRule.getType();
            if (type == 0 && domain.equalsIgnoreCase(whiteHostRule.getHost())) {
                shoudTakeUrl = checkSamplingRate(whiteHostRule.getRequestHeaderRules());
                break;
            } else if (type == 1 && domain.startsWith(whiteHostRule.getHost())) {
                shoudTakeUrl = checkSamplingRate(whiteHostRule.getRequestHeaderRules());
                break;
            } else if (type == 2 && domain.endsWith(whiteHostRule.getHost())) {
                shoudTakeUrl = checkSamplingRate(whiteHostRule.getRequestHeaderRules());
                break;
            } else if (type == 3) {
                // The regex is compiled again on each call for each type 3 rule the loop reaches.
                Pattern pattern = Pattern.compile(whiteHostRule.getHost());
                Matcher matcher = pattern.matcher(domain);
                if (matcher.matches()) {
                    shoudTakeUrl = checkSamplingRate(whiteHostRule.getRequestHeaderRules());
                    break;
                }
            } else if (type == 4 && domain.contains(whiteHostRule.getHost())) {
                shoudTakeUrl = checkSamplingRate(whiteHostRule.getRequestHeaderRules());
                break;
            }
        }
        return shoudTakeUrl;
    }

    /**
     * Below 100, a random integer from 0 to 99 must be less than the rate. For example, a rate of
     * 30 lets 0 to 29 through, about 30 percent. A rate of 0 or less never passes, and 100 or more
     * always passes.
     */
    private boolean checkSamplingRate(List<RequestHeaderRule> requestHeaderRules) {
        int sampingRate = getSamplingRate(requestHeaderRules);
        if (sampingRate < 100) {
            double rand = Math.random();
            int radNum = (int) (rand * 100);
            return radNum < sampingRate;
        }
        return true;
    }

    /**
     * Among type 4 and type 5 rules, the last one's rate wins; with no such rule the rate is 100.
     */
    public int getSamplingRate(List<RequestHeaderRule> requestHeaderRules) {
        int sampingRate = 100;
        for (RequestHeaderRule requestHeaderRule : requestHeaderRules) {
            if (requestHeaderRule.getType() == 4 || requestHeaderRule.getType() == 5) {
                sampingRate = requestHeaderRule.getSamplingRate();
            }
        }
        return sampingRate;
    }

    /**
     * Adds one "sw8" for each type 4 or type 5 rule, so repeats are possible; other rule types add
     * nothing.
     */
    public ArrayList<String> getPropagatorType(List<RequestHeaderRule> requestHeaderRules) {
        ArrayList<String> propagatorTypes = new ArrayList<>();
        for (RequestHeaderRule requestHeaderRule : requestHeaderRules) {
            if (requestHeaderRule.getType() == 4) {
                propagatorTypes.add("sw8");
            } else if (requestHeaderRule.getType() == 5) {
                propagatorTypes.add("sw8");
            }
        }
        return propagatorTypes;
    }

}
