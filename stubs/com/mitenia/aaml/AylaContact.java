// Stand-in for the cloud SDK's contact type (com.mitenia.aaml.AylaContact): only used as a type by AylaContactContainer.
package com.mitenia.aaml;

public class AylaContact {
}
