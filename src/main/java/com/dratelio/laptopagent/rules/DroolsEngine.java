/*
 * Builds a Drools rule session from encrypted rule files in a resource/rules directory under the
 * configured current path, and fires those rules on request. The constructor and reloadRules both
 * run init. init puts a fresh knowledge builder into the shared DroolKnowledge holder and loads
 * each matching file into it through loadRules. Only if every file loaded does it build a new
 * knowledge base and stateful session into that holder. runRules fires that session and does
 * nothing until one exists.
 */
package com.dratelio.laptopagent.rules;

import com.dratelio.laptopagent.Utility;
import com.dratelio.laptopagent.service.EntityFactory;
import com.dratelio.laptopagent.util.CryptoFunctions;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.KnowledgeBaseFactory;
import org.drools.builder.KnowledgeBuilderErrors;
import org.drools.builder.KnowledgeBuilderFactory;
import org.drools.builder.ResourceType;
import org.drools.io.ResourceFactory;

/**
 * @custom.component module
 * @custom.category rule engine
 * @custom.module drools
*/
public class DroolsEngine {
	/**
	 * Holds the builder, base and session; init overwrites its fields in place rather than
	 * replacing the holder.
	 */
	private DroolKnowledge knowledege = new DroolKnowledge();
	private static Logger logger = Utility.getLogger(DroolsEngine.class);

    public DroolsEngine() {
		init();
	}

	private void init() {
		//If the rule folder exists build DRL
		File ruleDir = new File(EntityFactory.getConfProperties()
				.getCurrentPath()
				+ File.separator
				+ "resource"
				+ File.separator
				+ "rules");

		logger.debug("rules Directory" + ruleDir);

		// When the directory is missing, the holder is left untouched, so a reload keeps any
		// session built earlier.
		if (!ruleDir.exists()) {
			return;
		} else {
			logger.debug("rules Directory is not empty" + ruleDir);
			knowledege.setKbuilder(KnowledgeBuilderFactory
					.newKnowledgeBuilder());
			//Load the rules and build the session
			if (loadRules(ruleDir)) {
				knowledege.setKbase(getKnowledgeBase());
				knowledege.setKsession(knowledege.getKbase()
						.newStatefulKnowledgeSession());
			logger.debug("Drools engine loaded successfully");
			}

		}
	}

    public final void reloadRules() {
        init();
    }

	/**
	 * Adds the encrypted .drl files of the directory to the knowledge builder;
	 * failures are logged per file, and false is returned if any rule file failed.
	 */
	public final boolean loadRules(File ruleDir) {
		boolean allLoaded = true;

		for (File files : ruleDir.listFiles()) {
			try {
				// The extension is everything after the last dot: "rules.drl" and
				// "rules.v2.drl" both pass.
				if (files.isDirectory()|| files.getName().subSequence(files.getName().lastIndexOf(".")+1,files.getName().length()).equals("drl")) {
					String rules = FileUtils.readFileToString(files);
					// The builder accumulates errors across every add, so only a rise past this
					// count marks the current file as unparsable.
					int errorsBefore = knowledege.getKbuilder().getErrors().size();
					knowledege.getKbuilder().add(ResourceFactory.newByteArrayResource(CryptoFunctions.decrypt(rules).getBytes()), ResourceType.DRL);
		    		logger.debug("drools files loaded");
					KnowledgeBuilderErrors errors = knowledege.getKbuilder().getErrors();
					if (errors.size() > errorsBefore) {
						throw new IllegalArgumentException(
								"Could not parse drools knowledge file "
										+ files.getName());
					}
				}
			} catch (Exception e) {
				logger.error("DroolsEngine " + e.getMessage());
				// Exceptions raised for a directory entry are logged but do not make the method
				// return false.
				if (!files.isDirectory()) {
					allLoaded = false;
				}
			}
		}
		return allLoaded;
	}

	public final KnowledgeBase getKnowledgeBase() {
		KnowledgeBase kbase = KnowledgeBaseFactory.newKnowledgeBase();
		kbase.addKnowledgePackages(knowledege.getKbuilder()
				.getKnowledgePackages());
		return kbase;
	}

    public final void runRules() {
		// Stays null until an init run has loaded every rule file successfully.
		if (knowledege.getKsession() != null) {
			logger.debug("calling run rules");
			knowledege.getKsession().fireAllRules();
		}
	}

	public final DroolKnowledge getKnowledege() {
		return knowledege;
	}

	public final void setKnowledege(final DroolKnowledge knowledegeObject) {
		knowledege = knowledegeObject;
	}

}
