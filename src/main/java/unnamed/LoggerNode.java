package unnamed;

import java.util.Hashtable;

/**
 * One node in a tree of loggers keyed by name; a node may exist without a logger.
 */
final class LoggerNode {
	private String name;
	private LoggerNode parent;
	private Hashtable children = new Hashtable(17);
	private Logger logger;

	public LoggerNode(String name) {
		this.name = name;
	}
	
	public LoggerNode(String name, Logger logger) {
		this.name = name;
		this.logger = logger;
	}

	private String getName(){
		return name;
	}
	/**
	 * Adds a child node, keyed by the child's name.
	 */
	public final void addChild(LoggerNode node) {
		// A second child with the same name replaces the first.
		children.put(node.getName(), node);
	}
	
	public final Logger getLogger() {
		return logger;
	}
	/**
	 * Returns the child node associated with the specified name.
	 */
	public final LoggerNode getChild(String name) {
		// Returns null when no child has that name.
		return (LoggerNode) children.get(name);
	}
	

	public final void setParent(LoggerNode parent) {
		this.parent = parent;
	}
	
	
	
}
