package com.evvavo.web.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvvavoWebPlugin extends XWikiDefaultPlugin {

    private static Log mLogger = LogFactory.getFactory().getInstance(
            EvvavoWebPlugin.class);

    public EvvavoWebPlugin(String name, String className, XWikiContext context) {
        super(name, className, context);
        init(context);
    }

    public String getName() {
        mLogger.debug("Entered method getName");
        return "celementsweb";
    }

    /**
     * A document is empty when its content, in the context's language, holds nothing but white
     * space, &amp;nbsp; and the empty paragraphs and line breaks a rich text editor leaves.
     */
    @Deprecated
    public boolean isEmptyRTEDocument(String fullname, XWikiContext context) {
        try {
            String content = context.getWiki().getDocument(fullname, context)
                    .getTranslatedDocument(context).getContent();
            return "".equals(content.replaceAll("(?i)&nbsp;|\\s|<br\\s*/?>", "").replaceAll(
                    "(?i)<p></p>", ""));
        } catch (XWikiException e) {
            mLogger.error(e);
            return false;
        }
    }

}
