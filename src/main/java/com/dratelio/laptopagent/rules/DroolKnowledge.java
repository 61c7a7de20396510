package com.dratelio.laptopagent.rules;

import org.drools.KnowledgeBase;
import org.drools.builder.KnowledgeBuilder;
import org.drools.runtime.StatefulKnowledgeSession;

/**
 * @custom.category knowledge base
 */
public class DroolKnowledge {
	/**
	 * Plain holder for the Drools builder, base and session. DroolsEngine sets the builder
	 * whenever the rules directory exists, and the base and session after loading. Until then all
	 * three are null.
	 */
	private KnowledgeBuilder kbuilder;
    private StatefulKnowledgeSession ksession;

    private KnowledgeBase kbase;

    /**
     * gets kbuilder
     */
	public final KnowledgeBuilder getKbuilder() {
		return kbuilder;
	}

    /**
     * sets kbuilder
     * @param builder - builder
     */
	public final void setKbuilder(final KnowledgeBuilder builder) {
		this.kbuilder = builder;
	}

    /**
     * gets ksession
     */
	public final StatefulKnowledgeSession getKsession() {
		return ksession;
	}

    /**
     * sets ksession
     * @param session - session
     */
	public final void setKsession(final StatefulKnowledgeSession session) {
		this.ksession = session;
	}

    /**
     * gets kbase
     */
	public final KnowledgeBase getKbase() {
		return kbase;
	}

    /**
     * sets kbase
     * @param base - base
     */
	public final void setKbase(final KnowledgeBase base) {
		this.kbase = base;
	}
}
