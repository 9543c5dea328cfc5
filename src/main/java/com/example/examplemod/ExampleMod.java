package com.example.examplemod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.example.examplemod.combat.CombatConfig;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

/** Entry point. Side-safe: the server's combat code logs through it, so no client class is named here. */
@Mod("examplemod")
public final class ExampleMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("examplemod");

    public ExampleMod(IEventBus modBus, ModContainer container) {
        // Camera and body settings belong to each player; the committed-attack rule belongs to the server.
        container.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        // Camera and body settings are registered as client config. CombatConfig is registered as
        // server config, so its values come from the server's file.
        container.registerConfig(ModConfig.Type.SERVER, CombatConfig.SPEC);
    }
}
