/*
 * Runs one HTTP GET for the given URL on its own thread, ignoring the text and any exception.
 */
package com.ixdenor.analytics.mobile.rel;

final class FetchThread extends Thread
{
    private String url;

    FetchThread(final String url) {
        super();
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            HttpFetcher.fetchText(this.url);
        }
        catch (Exception ex) {}
    }
}
