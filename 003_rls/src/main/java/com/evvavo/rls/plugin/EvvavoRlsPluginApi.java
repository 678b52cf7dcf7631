/*
 * A script-facing wrapper that forwards each call to EvvavoRlsPlugin along with the context held
 * by the Api base class, so callers need not pass it. getGlobalPageDoc wraps the plugin's document
 * as an api Document before returning it.
 */
package com.evvavo.rls.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Document;

public class EvvavoRlsPluginApi extends Api {

    /**
     * Set by the constructor; each forwarding method dereferences it, so setting it to null breaks
     * them with NullPointerException.
     */
    private EvvavoRlsPlugin plugin;

    public EvvavoRlsPluginApi(EvvavoRlsPlugin plugin, XWikiContext context) {
        super(context);
        setPlugin(plugin);

    }

    public EvvavoRlsPlugin getPlugin() {
        return this.plugin;
    }

    public void setPlugin(EvvavoRlsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * flushCache is inherited from XWikiDefaultPlugin.
     */
    public void flushCache() {
        plugin.flushCache(context);
    }

    public boolean isGlobalPage() {
        return plugin.isGlobalPage(context);
    }

    public boolean isGlobalPage(String fullname) throws XWikiException {
        return plugin.isGlobalPage(fullname, context);
    }

    public Document getGlobalPageDoc(String localFullName) throws XWikiException {
        return plugin.getGlobalPageDoc(localFullName, context).newDocument(context);
    }

    public boolean hasGlobalContent(String fullname) throws XWikiException {
        return plugin.hasGlobalContent(fullname, context);
    }

    public boolean isEditable(String fullname) throws XWikiException {
        return plugin.isEditable(fullname, context);
    }

    public boolean submenuAllowed(String fullname) throws XWikiException {
        return plugin.submenuAllowed(fullname, context);
    }

    public boolean isEmpty(String fullname) throws XWikiException {
        return plugin.isEmpty(fullname, context);
    }

    public void saveCourse() throws XWikiException {
        plugin.saveCourse(context);
    }

}
