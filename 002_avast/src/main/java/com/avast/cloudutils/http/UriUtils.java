/*
 * Static string helpers for URLs, host names and IP addresses. A static initializer builds one
 * list of character-to-escape pairs. It stores them both as parallel arrays for fix and as a
 * 256-slot lookup table for fixAlt, so the two encoders share the same mapping. Host extraction
 * runs as a chain: extractHostOrIPE calls extractHost, which calls extractHostKeepWWWPrefixes and
 * then stripWWWs. The remaining methods slice strings at "://", "/", "?" or dots, and
 * normalizeIPv6 expands compressed IPv6 text into eight four-digit groups.
 */
package com.avast.cloudutils.http;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UriUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(UriUtils.class);
	
	private static final String PROTOCOL_END = "://";
	/**
	 * Added to the index of "://" to skip past the scheme separator in stripProtocol,
	 * extractHostKeepWWWPrefixes and extractPath.
	 */
	private static final int PROTOCOL_END_LENGTH	= PROTOCOL_END.length();
	
	private static final String PATH_SEPARATOR = "/";
	private static final String QUERY = "?";
	
	private static final String WWW_DOT = "www.";
	
	private static final Pattern WWW_NUM_PAT = Pattern.compile("www[0-9]*\\.", Pattern.CASE_INSENSITIVE);
	/**
	 * One or more labels of ASCII letters, digits or hyphens joined by single dots, so empty
	 * labels and leading or trailing dots fail, and so does the empty string.
	 */
	private static final Pattern DOMAIN_PATTERN = Pattern.compile("^[a-z0-9-]+(\\.[a-z0-9-]+)*$", Pattern.CASE_INSENSITIVE);
	
	/**
	 * replaceWhat and replaceWith are parallel arrays: the character at index i is replaced by the
	 * escape at the same index.
	 */
	private static final String[] replaceWhat;
	private static final String[] replaceWith;
	
	/**
	 * Filled by addReplacement with the replacements of characters below 256, for fixAlt.
	 */
	private static String[] fixUrlCharsTable = new String[256];
	
	static {		
		// This block writes into fixUrlCharsTable, so that field's initializer must stay above the
		// block; static initializers run in textual order, and a declaration placed below would
		// reset the filled table to all nulls.
		List<String> what = new ArrayList<String>();
		List<String> with = new ArrayList<String>();
		
		 addReplacement(what, with, " ", "%20");
		 addReplacement(what, with, "!", "%21");
		 addReplacement(what, with, "\"", "%22");
		 addReplacement(what, with, "$", "%24");
		 addReplacement(what, with, "'", "%27");
		 addReplacement(what, with, "(", "%28");
		 addReplacement(what, with, ")", "%29");
		 addReplacement(what, with, "*", "%2A");
		 addReplacement(what, with, ",", "%2C");
		 addReplacement(what, with, ";", "%3B");
		 addReplacement(what, with, "<", "%3C");
		 addReplacement(what, with, ">", "%3E");
		 addReplacement(what, with, "@", "%40");
		 addReplacement(what, with, "[", "%5B");
		 addReplacement(what, with, "\\", "%5C");
		 addReplacement(what, with, "]", "%5D");
		 addReplacement(what, with, "^", "%5E");
		 addReplacement(what, with, "`", "%60");
		 addReplacement(what, with, "{", "%7B");
		 addReplacement(what, with, "|", "%7C");
		 addReplacement(what, with, "}", "%7D");
		 addReplacement(what, with, "~", "%7E");
		 addReplacement(what, with, "€", "%80");
		 addReplacement(what, with, "‚", "%82");
		 addReplacement(what, with, "ƒ", "%83");
		 addReplacement(what, with, "„", "%84");
		 addReplacement(what, with, "…", "%85");
		 addReplacement(what, with, "†", "%86");
		 addReplacement(what, with, "‡", "%87");
		 addReplacement(what, with, "ˆ", "%88");
		 addReplacement(what, with, "‰", "%89");
		 addReplacement(what, with, "Š", "%8A");
		 addReplacement(what, with, "‹", "%8B");
		 addReplacement(what, with, "Œ", "%8C");
		 addReplacement(what, with, "Ž", "%8E");
		 addReplacement(what, with, "‘", "%91");
		 addReplacement(what, with, "’", "%92");
		 addReplacement(what, with, "“", "%93");
		 addReplacement(what, with, "”", "%94");
		 addReplacement(what, with, "•", "%95");
		 addReplacement(what, with, "–", "%96");
		 addReplacement(what, with, "—", "%97");
		 addReplacement(what, with, "˜", "%98");
		 addReplacement(what, with, "™", "%99");
		 addReplacement(what, with, "š", "%9A");
		 addReplacement(what, with, "›", "%9B");
		 addReplacement(what, with, "œ", "%9C");
		 addReplacement(what, with, "ž", "%9E");
		 addReplacement(what, with, "Ÿ", "%9F");
		 addReplacement(what, with, "¡", "%A1");
		 addReplacement(what, with, "¢", "%A2");
		 addReplacement(what, with, "£", "%A3");
		 addReplacement(what, with, "¥", "%A5");
		 addReplacement(what, with, "§", "%A7");
		 addReplacement(what, with, "¨", "%A8");
		 addReplacement(what, with, "©", "%A9");
		 addReplacement(what, with, "ª", "%AA");
		 addReplacement(what, with, "«", "%AB");
		 addReplacement(what, with, "¬", "%AC");
		 addReplacement(what, with, "\u00ad", "%AD");
		 addReplacement(what, with, "®", "%AE");
		 addReplacement(what, with, "¯", "%AF");
		 addReplacement(what, with, "°", "%B0");
		 addReplacement(what, with, "±", "%B1");
		 addReplacement(what, with, "²", "%B2");
		 addReplacement(what, with, "³", "%B3");
		 addReplacement(what, with, "´", "%B4");
		 addReplacement(what, with, "µ", "%B5");
		 addReplacement(what, with, "¶", "%B6");
		 addReplacement(what, with, "·", "%B7");
		 addReplacement(what, with, "¸", "%B8");
		 addReplacement(what, with, "¹", "%B9");
		 addReplacement(what, with, "º", "%BA");
		 addReplacement(what, with, "»", "%BB");
		 addReplacement(what, with, "¼", "%BC");
		 addReplacement(what, with, "½", "%BD");
		 addReplacement(what, with, "¾", "%BE");
		 addReplacement(what, with, "¿", "%BF");
		 addReplacement(what, with, "À", "%C0");
		 addReplacement(what, with, "Á", "%C1");
		 addReplacement(what, with, "Â", "%C2");
		 addReplacement(what, with, "Ã", "%C3");
		 addReplacement(what, with, "Ä", "%C4");
		 addReplacement(what, with, "Å", "%C5");
		 addReplacement(what, with, "Æ", "%C6");
		 addReplacement(what, with, "Ç", "%C7");
		 addReplacement(what, with, "È", "%C8");
		 addReplacement(what, with, "É", "%C9");
		 addReplacement(what, with, "Ê", "%CA");
		 addReplacement(what, with, "Ë", "%CB");
		 addReplacement(what, with, "Ì", "%CC");
		 addReplacement(what, with, "Í", "%CD");
		 addReplacement(what, with, "Î", "%CE");
		 addReplacement(what, with, "Ï", "%CF");
		 addReplacement(what, with, "Ð", "%D0");
		 addReplacement(what, with, "Ñ", "%D1");
		 addReplacement(what, with, "Ò", "%D2");
		 addReplacement(what, with, "Ó", "%D3");
		 addReplacement(what, with, "Ô", "%D4");
		 addReplacement(what, with, "Õ", "%D5");
		 addReplacement(what, with, "Ö", "%D6");
		 addReplacement(what, with, "Ø", "%D8");
		 addReplacement(what, with, "Ù", "%D9");
		 addReplacement(what, with, "Ú", "%DA");
		 addReplacement(what, with, "Û", "%DB");
		 addReplacement(what, with, "Ü", "%DC");
		 addReplacement(what, with, "Ý", "%DD");
		 addReplacement(what, with, "Þ", "%DE");
		 addReplacement(what, with, "ß", "%DF");
		 addReplacement(what, with, "à", "%E0");
		 addReplacement(what, with, "á", "%E1");
		 addReplacement(what, with, "â", "%E2");
		 addReplacement(what, with, "ã", "%E3");
		 addReplacement(what, with, "ä", "%E4");
		 addReplacement(what, with, "å", "%E5");
		 addReplacement(what, with, "æ", "%E6");
		 addReplacement(what, with, "ç", "%E7");
		 addReplacement(what, with, "è", "%E8");
		 addReplacement(what, with, "é", "%E9");
		 addReplacement(what, with, "ê", "%EA");
		 addReplacement(what, with, "ë", "%EB");
		 addReplacement(what, with, "ì", "%EC");
		 addReplacement(what, with, "í", "%ED");
		 addReplacement(what, with, "î", "%EE");
		 addReplacement(what, with, "ï", "%EF");
		 addReplacement(what, with, "ð", "%F0");
		 addReplacement(what, with, "ñ", "%F1");
		 addReplacement(what, with, "ò", "%F2");
		 addReplacement(what, with, "ó", "%F3");
		 addReplacement(what, with, "ô", "%F4");
		 addReplacement(what, with, "õ", "%F5");
		 addReplacement(what, with, "ö", "%F6");
		 addReplacement(what, with, "÷", "%F7");
		 addReplacement(what, with, "ø", "%F8");
		 addReplacement(what, with, "ù", "%F9");
		 addReplacement(what, with, "ú", "%FA");
		 addReplacement(what, with, "û", "%FB");
		 addReplacement(what, with, "ü", "%FC");
		 addReplacement(what, with, "ý", "%FD");
		 addReplacement(what, with, "þ", "%FE");
		 addReplacement(what, with, "ÿ", "%FF");
		 
		 // Built only after every pair is added, so both arrays have the same length and ordering,
		 // as StringUtils.replaceEach requires.
		 replaceWhat = what.toArray(new String[0]);
		 replaceWith = with.toArray(new String[0]);
	}
	
    /**
     * Replaces every occurrence of each listed character with its escape in one pass, so a "%"
     * produced by a replacement is not itself processed again, e.g. "a b" becomes "a%20b".
     */
    public static String fix(String uri) {
		return StringUtils.replaceEach(uri, replaceWhat, replaceWith);
    }
    
    /**
     * Does the same substitution as fix, but one char at a time through the 256-slot table,
     * leaving unlisted characters such as letters, "/" and "%" as they are.
     */
    public static String fixAlt(String uri) {
    	
    	StringBuilder sb = new StringBuilder();
    	for(char c : uri.toCharArray()) {
    		// Any char of 256 or above is rejected with IllegalArgumentException, including "€"
    		// and the other listed characters whose code is above 255, since addReplacement never
    		// put them in the table.
    		Preconditions.checkArgument(c < 256);
    		String replacement = fixUrlCharsTable[c];
    		if(replacement != null) {
    			sb.append(replacement);
    		} else {
    			sb.append(c);
    		}
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Records one pair in both lists and, when the character fits, in the lookup table indexed by
     * its char code.
     */
    private static void addReplacement(List<String> what, List<String> with, String whatS, String withS) {
    	 what.add(whatS);
    	 with.add(withS);
    	 // Characters at or above 256 would overflow the 256-slot table, so they only go into the
    	 // lists used by fix.
    	 if (whatS.charAt(0) < 256) {
    		 fixUrlCharsTable[whatS.charAt(0)] = withS;
    	 }
    }

    public static boolean matchDomain(String domain) {
        return DOMAIN_PATTERN.matcher(domain).matches();
    }

    public static String stripWWWs(String domain){
        Matcher m = WWW_NUM_PAT.matcher(domain);
        if (m.find() && m.start()==0){
            return domain.substring(m.end());
        }
        return domain;
    }
    
    public static String stripProtocol(String url) {
    	int pe = url.indexOf(PROTOCOL_END);
    	// pe > 0 means a string that begins with "://" is returned unchanged rather than stripped.
    	if(pe > 0 && pe < url.length()) {
    		return url.substring(pe + PROTOCOL_END_LENGTH);
    	} else {
    		return url;
    	}
    }
    
    /**
     * Normalizes IPv6 to the format with :, all groups shoud contain 4 chars, prefixed with 0's if shorter. 
     * 		Example: 2a00::0123 must be normalized to 2a00:0000:0000:0000:0000:0000:0000:0123, 
     * 		so all :: must be replaced with correct count of 0000: groups, so 8 groups overall (excluding prefixng/postfixing).
     * 		Note: group might have any length (but not longer than 4).
     * @param address the unnormalized address.
     * @return correctly formatted IPv6
     */
	public static String normalizeIPv6(String address) {
		
		// Accepts the bracketed form used in URLs, e.g. "[::1]" is handled as "::1".
		if(address.startsWith("[") && address.endsWith("]")) {
			address = address.substring(1, address.length() - 1);
		}
		
		// splitPreserveAllTokens keeps empty tokens, so "2a00::0123" yields ["2a00", "", "0123"]
		// and each "::" shows up as empty entries.
		String[] groups = StringUtils.splitPreserveAllTokens(address, ':');
		String[] res = new String[8];

		// prefix all 1-3 char groups with enough 0's (e.g. "0001"):
		for(int i=0; i < groups.length; i++) {
			String group = groups[i];
			// Empty groups are left empty here because later steps use them to locate and size the
			// zero run.
			if(group.length() > 0 && group.length() < 4) {
				int add = 4 - group.length();
				String addS = "";
				for(int z=0; z < add; z++) {
					addS += "0";
				}
				group = addS + group;
			}
			groups[i] = group;
		}
		
		// Trace for "2a00::0123": 3 groups gives 5 here, the single empty group adds 1 below for 6
		// zero groups, and afterEmpty becomes 2.
		int missing = 8 - groups.length;
		
		int afterEmpty = -1;
		boolean emptyPassed = false;
		// empty groups come from "::"; count them as missing and remember the first non-empty group after them
		for(int i=0; i < groups.length; i++) {
			String s = groups[i];
			if(s.isEmpty()) {
				emptyPassed = true;
				missing++;
			} else {
				if(emptyPassed && afterEmpty == -1) {
					afterEmpty = i;
				}
			}
		}
		
		if(missing > 0) {
			// Starting lastChar at ':' makes a leading "::" count as a gap at position 0, e.g.
			// "::1" gives emptyPos 0.
			char lastChar = ':';
			int emptyPos = -1;
			// this is "index" of current ":", starting with 0
			int grp = 0;
			// Scans the original text instead of the groups to find how many single colons precede
			// the first "::"; in "2a00::0123" one colon is passed, so emptyPos is 1.
			for(char c : address.toCharArray()) {
				if(c == ':') {
					if(lastChar == ':') {
						emptyPos = grp;
						break;
					} else {
						grp++;
					}
				}
				lastChar = c;
			}
			
			if(emptyPos > -1) {
				// Fills res[emptyPos] through res[emptyPos+missing-1] with zeros, e.g. slots 1 to
				// 6 for "2a00::0123", then the groups before the gap go into their own slots.
				for(int i=emptyPos; i < emptyPos + missing; i++) {
					res[i] = "0000";
				}
				for(int i=0; i < emptyPos; i++) {
					res[i] = groups[i];
				}
				int z = 0;
				// Copies the groups after the gap to the end of res, so "0123" lands in slot 7.
				// For a trailing "::", as in "1::", afterEmpty stays -1 and nothing is copied,
				// since the zeros already fill to the end.
				for(int i=afterEmpty; afterEmpty > -1 && i < groups.length; i++) {
					String g = groups[i];
					res[emptyPos + missing + z] = g;
					z++;
				}
			} else {
				throw new IllegalArgumentException("Empty group not found, invalid IP! " + address);
			}
		} else if(missing == 0) {
			res = groups;
		}
		
		StringBuilder sb = new StringBuilder();
		for(int i=0; i < res.length; i++) {
			String r = res[i];
			sb.append(r);
			if(i < res.length - 1) {
				sb.append(":");
			}
		}

		// The groups keep their input case until this point, so mixed-case input gives the same
		// result as lowercase input.
		return sb.toString().toLowerCase(); 
	}
	
	/**
	 * Cuts at the first "?", so "a/b?x=1" gives "a/b"; input without "?" comes back as is.
	 */
	public static String stripParameters(String uri) {
		int paramStart = uri.indexOf('?');
		if(paramStart >= 0) {
			return uri.substring(0, paramStart);
		}
		
		return uri;
	}

    /**
     * Returns null for null or empty input as well as when no host is found, so callers test one
     * value.
     */
    public static String extractHostOrIPE(String domainOrUriOrIp, String fieldName) {
        if(domainOrUriOrIp != null && !domainOrUriOrIp.isEmpty()) {
        	String host = UriUtils.extractHost(domainOrUriOrIp);
        	if(host != null) {
        		return host;
        	}
        }
        
        return null;
    }

    public static String extractHost(String domainOrUriOrIp) {
        String h = extractHostKeepWWWPrefixes(domainOrUriOrIp);
        if (h != null) {
            return stripWWWs(h);
        }
        return null;
    }

    /**
     * java.net.URI is tried first; strings it cannot parse, or that parse without a host, use the
     * manual split below.
     */
    public static String extractHostKeepWWWPrefixes(String uri) {
        boolean notParsed = false;
        try {
            URI raw = new URI(uri);
            String host = raw.getHost();
            // Text without a scheme, such as "example.com/a", parses as a relative path with no
            // host, so throwing here routes it to the fallback.
            if (host == null) {
                throw new URISyntaxException(uri, "Host expected!");
            } else {
                return host;
            }
        } catch(URISyntaxException ex) {
            notParsed = true;
        }

        if(notParsed) {
            // Fallback: the host is whatever follows "://", or the start of the string, up to the
            // next "/". Any port or user info in that span is kept, e.g. "example.com:8080/a"
            // gives "example.com:8080".
            int pe = uri.indexOf(PROTOCOL_END);
            int from = 0;
            if(pe > -1) {
                from = pe + PROTOCOL_END_LENGTH;
            }

            int pathStart = uri.indexOf(PATH_SEPARATOR, from);
            if(pathStart > -1) {
                return uri.substring(from, pathStart);
            } else {
                return uri.substring(from);
            }
        }
        throw new IllegalStateException("Never gets here :)");
    }

    public static String stripWWWPrefix(String hostOrIp) {
        if(hostOrIp == null) {
            return null;
        }
        
        if(hostOrIp.length() >= WWW_DOT.length() && hostOrIp.substring(0, WWW_DOT.length()).equalsIgnoreCase(WWW_DOT)) {
            return hostOrIp.substring(WWW_DOT.length());
        } else {
            return hostOrIp;
        }        
    }
    
    /**
     * Drops everything up to and including the first dot only when at least two dots exist, e.g.
     * "a.example.com" gives "example.com". It returns null for "example.com" or for a string with
     * no dot.
     */
    public static String stripFirstSubDomain(String uri) {
        if(uri == null) {
            return null;
        }
        
        int firstDotIndex = uri.indexOf('.');
        // With no dot at all, firstDotIndex is -1 and this searches from 0, which also finds
        // nothing and leads to null.
        int secondDotIndex = uri.indexOf('.', firstDotIndex + 1);
        if(secondDotIndex > 0) {
            return uri.substring(firstDotIndex + 1);
        } else {
            return null;
        }        
    }

    public static String extractPath(String url) {
        int pe = url.indexOf(PROTOCOL_END);
        int from = 0;
        if(pe > -1) {
            from = pe + PROTOCOL_END_LENGTH;
        }

        int ps = url.indexOf(PATH_SEPARATOR, from);
        if(ps > -1) {
            // The "?" is searched from the start of the whole string, not from the path.
            int query = url.indexOf(QUERY);
            if(query > -1) {
                // A "?" before the first "/", as in "h?x=/y", means the slash belongs to the
                // query, so the method falls through and returns "".
                if (query > ps) {
                    return url.substring(ps, query);
                }
            } else {
                return url.substring(ps);
            }
        }

        return "";
    }

    /**
     * Returns the text after the first "?": "" for "a?" and null when there is no "?", so callers
     * can tell an empty query from no query.
     */
    public static String extractQuery(String url) {
        int q = url.indexOf(QUERY);
        if(q > -1) {
            return url.substring(q + 1);
        } else {
            return null;
        }
    }
    
    /**
     * Removes just one trailing slash, so "a//" gives "a/"; the empty-string check guards
     * charAt(-1).
     */
    public static String stripEndingSlash(String address) {
    	if(address.length() == 0) {
    		return address;
    	}

    	if(address.charAt(address.length() - 1) == '/') {
    		return address.substring(0, address.length() - 1);
    	} else {
    		return address;
    	}
    }
    
    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private UriUtils() {
    	
    }
}
