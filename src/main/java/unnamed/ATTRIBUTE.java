/*
 * Names the label attributes; ActionHandler passes IF_LABELED and IF_NOT_LABELED to XMLHandler.
 */
package unnamed;

public enum ATTRIBUTE{LABELS, IF_LABELED, IF_NOT_LABELED}
