/*
 * Authenticates an incoming cXML request from its Header element against the wiki. isAuthorized
 * compares the Sender credential's SharedSecret with the asn_shared_secret field stored in the
 * wiki preferences. It also requires getUser to find a user. getUser collects the From credentials
 * as domain-to-identity pairs and scans XWikiUsers objects for a user whose field named after a
 * domain holds that identity. The package-private inject and set methods supply the secret, the
 * store and the user fields in place of the wiki, and they take effect only for calls made after
 * them.
 */
package com.evvavo.cxml;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.store.XWikiStoreInterface;
import com.xpn.xwiki.user.api.XWikiUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class HeaderData implements IHeaderData {

  private static Log mLogger = LogFactory.getFactory().getInstance(HeaderData.class);

  /**
   * Name of the field, on the preferences object, that holds the expected shared secret.
   */
  public static final String ASN_SHARED_SECRET_FIELD = "asn_shared_secret";

  /**
   * May be null, in which case the secret lookup gives null and the identity map is empty.
   */
  private Element headerElement;
  /**
   * When non-null, the user search runs against this store instead of the wiki's.
   */
  private XWikiStoreInterface testStorage;
  /**
   * Values keyed "username.fieldname", read only when the user document has no XWikiUsers object.
   */
  private Map<String, String> testObjectFields;
  /**
   * When non-null, used instead of the secret stored in the wiki preferences.
   */
  private String testASN_Shared_Secret = null;

  public HeaderData(Element headerElement) {
    super();
    this.headerElement = headerElement;
  }

  /**
   * A null or empty stored secret fails every request, even one that sends no secret. The && chain
   * also means the user search runs only after the secrets match.
   */
  public boolean isAuthorized(XWikiContext context) {
    String sharedSecret = getSharedSecret();
    String wiki_asn_shared_secret = getASN_Shared_Secret(context);
    return ((wiki_asn_shared_secret != null) && !"".equals(wiki_asn_shared_secret)
        && wiki_asn_shared_secret.equals(sharedSecret)) && (getUser(context) != null);
  }

  /**
   * Read from Evvavo.AribaPreferences on XWiki.XWikiPreferences unless a value was injected. A
   * wiki error is logged and gives null, so isAuthorized is false.
   */
  private String getASN_Shared_Secret(XWikiContext context) {
    String asnSharedSecret = null;
    if (testASN_Shared_Secret == null) {
      try {
        XWikiDocument wikiPreferences = context.getWiki().getDocument("XWiki.XWikiPreferences",
            context);
        asnSharedSecret = wikiPreferences.getObject("Evvavo.AribaPreferences", true, context).getStringValue(
            ASN_SHARED_SECRET_FIELD);
      } catch (XWikiException e) {
        mLogger.error(e);
      }
    } else {
      asnSharedSecret = testASN_Shared_Secret;
    }
    return asnSharedSecret;
  }

  void inject_SharedSecret(String sharedSecret) {
    testASN_Shared_Secret = sharedSecret;
  }

  /**
   * Reads only the first Credential under Sender. The result is null if Sender, Credential or
   * SharedSecret is missing.
   */
  private String getSharedSecret() {
    String sharedSecret = null;
    if (headerElement != null) {
      Element sender = headerElement.getChild("Sender");
      if (sender != null) {
        Element credentials = sender.getChild("Credential");
        if (credentials != null) {
          sharedSecret = credentials.getChildText("SharedSecret");
        }
      }
    }
    return sharedSecret;
  }

  /**
   * Returns the first XWiki.XWikiUsers document that has a field named after a From credential
   * domain and holding that credential's Identity. Returns null when there are no From identities
   * or the search fails; a failed search is logged.
   */
  public XWikiUser getUser(XWikiContext context) {
    XWikiUser loginUser = null;
    Map<String, String> allFromIdentities = getAllFromIdentities();
    // With no From identities there is nothing to match, so no search runs and the result is null.
    if (allFromIdentities.keySet().size() > 0) {
      // Query for the document names of all XWikiUsers objects whose name starts with "XWiki.".
      String sql = "select obj.name from BaseObject as obj"
          + " where obj.name like 'XWiki.%' and obj.className = 'XWiki.XWikiUsers'";
      try {
        List<Object> list = getStoreFromContext(context).search(sql, 0, 0, context);
        for (Object userObj : list) {
          // Rows that are not strings are skipped.
          if (userObj instanceof String) {
            String username = (String) userObj;
            // Example: a From credential with domain="NetworkId" and identity "AN01" matches a
            // user whose XWikiUsers field "networkid" (lowercased by getUserObjectField) equals
            // "AN01". The first match in search order ends both loops.
            for (String domain : allFromIdentities.keySet()) {
              String identityDomainUserValue = getUserObjectField(username, domain, context);
              // A missing field reads as "", which matches no identity.
              if ((identityDomainUserValue != null) && !"".equals(identityDomainUserValue)
                  && allFromIdentities.get(domain).equals(identityDomainUserValue)) {
                loginUser = new XWikiUser(username);
                break;
              }
            }
            if (loginUser != null) {
              break;
            }
          }
        }
      } catch (XWikiException exp) {
        mLogger.error(exp);
      }
    }
    return loginUser;
  }

  /**
   * The setTestStorage hook takes precedence over the wiki's store.
   */
  private XWikiStoreInterface getStoreFromContext(XWikiContext context) {
    if (testStorage != null) {
      return testStorage;
    } else {
      return context.getWiki().getStore();
    }
  }

  /**
   * Keyed by the domain attribute. A later Credential with the same domain overwrites an earlier
   * one, and credentials without an Identity or a domain are skipped.
   */
  Map<String, String> getAllFromIdentities() {
    // A HashMap, so getUser tries the domains in no defined order.
    Map<String, String> allCredentials = new HashMap<String, String>();
    if ((headerElement != null) && (headerElement.getChild("From") != null)) {
      List fromCredentialsList = headerElement.getChild("From").getChildren("Credential");
      for (Object elementObj : fromCredentialsList) {
        if (elementObj instanceof Element) {
          Element credential = (Element) elementObj;
          String identityValue = credential.getChildText("Identity");
          if ((identityValue != null) && (credential.getAttributeValue("domain") != null)) {
            allCredentials.put(credential.getAttributeValue("domain"), identityValue);
          }
        }
      }
    }
    return allCredentials;
  }

  /**
   * Reads the shadowpasswd field of the user that getUser finds.
   */
  public String getPassword(XWikiContext context) {
    return getUserObjectField(getUser(context).getUser(), "shadowpasswd", context);
  }

  /**
   * The field name is lowercased before it is read. The result is "" when the document has no
   * XWikiUsers object and no test fields are set, or when loading throws (the exception is
   * swallowed). It is null when the test fields lack the key.
   */
  public String getUserObjectField(String username, String fieldname, XWikiContext context) {
    String fieldValue = "";
    try {
      XWikiDocument doc = getDocument(username, context);
      BaseObject userObj = doc.getObject("XWiki.XWikiUsers");
      if (userObj != null) {
        fieldValue = doc.getStringValue("XWiki.XWikiUsers", fieldname.toLowerCase());
      } else if (testObjectFields != null) {
        fieldValue = testObjectFields.get(username + "." + fieldname);
      }
    } catch (XWikiException e) {}
    return fieldValue;
  }

  /**
   * Without a wiki on the context, this returns an empty document with no XWikiUsers object, so
   * getUserObjectField falls back to the test fields.
   */
  private XWikiDocument getDocument(String username, XWikiContext context) throws XWikiException {
    XWiki wiki = context.getWiki();
    if (wiki != null) {
      return wiki.getDocument(username, context);
    }
    return new XWikiDocument();
  }

  Element getHeaderElement() {
    return this.headerElement;
  }

  /**
   * Affects only getUser calls made after it.
   */
  void setTestStorage(XWikiStoreInterface testStorage) {
    this.testStorage = testStorage;
  }

  /**
   * Consulted only for users whose document has no XWikiUsers object.
   */
  void setTestObjectFields(Map<String, String> testObjectFields) {
    this.testObjectFields = testObjectFields;
  }

}
