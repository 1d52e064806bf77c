package com.melveren.npcommon.services;

import java.util.Collection;

/**
 * A command of the registry service (REGISTRY): the list of key operations (CommandAndKey) that
 * goes out or came in, in order.
 */
public class RegistryCommand extends CommandMessageBase<ConfigCommandHandler> {

	private final Collection<CommandAndKey> commandList;

	public RegistryCommand(Collection<CommandAndKey> commandList) {
		this.commandList = commandList;
	}

	public Collection<CommandAndKey> getCommandList() {
		return commandList;
	}

	@Override
	public ConfigCommandHandler newServiceHandler() {
		return new ConfigCommandHandler(this);
	}
}
