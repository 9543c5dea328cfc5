// Job 12 (sync): the combat setting sent on login, the owner's settings-screen button (saved, every client with the
// mod told), authorisation, and a failed save rolled back.
package com.example.examplemod;

import static com.example.examplemod.SettingsScreensTest.click;
import static com.example.examplemod.SettingsScreensTest.widget;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.example.examplemod.combat.CombatConfig;
import com.example.examplemod.combat.CombatNetwork;
import com.example.examplemod.combat.InterruptionPolicy.Mode;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.game.GameHost;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Every test boots its own server and shares one server config file. stop() resets the screen, the
 * config and the packet log so that each test starts from the SMART default.
 */
class CombatNetworkTest {
    private final GameHost game = GameTestSupport.game();
    private final Path file = game.configPath("examplemod", ModConfig.Type.SERVER);

    @AfterEach
    void stop() throws Exception {
        Minecraft.getInstance().setScreen(null);
        game.stopServer();
        Files.deleteIfExists(file); // the next server starts from the default, SMART
        // SENT records every packet in both directions as a string, so it has to be emptied or the
        // next test's exact-list assertions would see stale packets.
        PacketDistributor.SENT.clear();
    }

    @Test
    void ownerButtonSavesAndTellsEveryClientWithTheMod() throws Exception {
        game.startServer();
        game.join("Guest", 0, true);
        game.join("Vanilla", 0, false);
        // Only clients with the mod get a State. The host "Player" gets editable=true, Guest, at
        // level 0, gets false, and Vanilla gets nothing at all.
        assertEquals(List.of("to Player: State[smart=true, editable=true]", "to Guest: State[smart=true, editable=false]"),
                PacketDistributor.SENT);
        PacketDistributor.SENT.clear();
        Minecraft.getInstance().setScreen(new CameraSettingsScreen(null));
        // Walks through the screens down to the button. Clicking it while it reads Smart sends
        // Request[smart=false] from the local player.
        click("Custom");
        click("Control");
        click("Committed Attack Interruption: Smart");
        // The request is followed by one State per modded client in join order, each carrying the
        // new value and that player's own editable flag.
        assertEquals(List.of("from Player: Request[smart=false]", "to Player: State[smart=false, editable=true]",
                "to Guest: State[smart=false, editable=false]"), PacketDistributor.SENT);
        assertTrue(Files.readString(file).contains("committedAttackInterruption = \"EPIC_FIGHT_DEFAULT\""));
        assertEquals(Mode.EPIC_FIGHT_DEFAULT, CombatNetwork.clientMode);
        // The owner's button flips its label and stays clickable.
        assertTrue(widget("Committed Attack Interruption: Epic Fight Default").active);
    }

    @Test
    void onlyAnOperatorOrTheOwnerChangesIt() {
        game.startServer();
        ServerPlayer guest = game.join("Guest", 0, true), op = game.join("Op", 2, true), vanilla = game.join("Vanilla", 2, false);
        PacketDistributor.SENT.clear();
        // A level-0 player's request leaves the mode unchanged, and the server answers that player
        // alone with the current state.
        PacketDistributor.sendFrom(guest, new CombatNetwork.Request(false));
        assertEquals(Mode.SMART, CombatConfig.mode());
        assertEquals(List.of("from Guest: Request[smart=false]", "to Guest: State[smart=true, editable=false]"), PacketDistributor.SENT);
        // Vanilla is level 2 but lacks the mod, so it is also refused. Only Op, at level 2 with
        // the mod, changes the mode.
        PacketDistributor.sendFrom(vanilla, new CombatNetwork.Request(false));
        assertEquals(Mode.SMART, CombatConfig.mode());
        PacketDistributor.sendFrom(op, new CombatNetwork.Request(false));
        assertEquals(Mode.EPIC_FIGHT_DEFAULT, CombatConfig.mode());
    }

    @Test
    void failedSaveKeepsTheModeAndResendsIt() throws Exception {
        game.startServer();
        Files.delete(file);
        // With a directory where the config file should be, writing the file fails.
        Files.createDirectory(file); // the save cannot write
        PacketDistributor.SENT.clear();
        PacketDistributor.sendToServer(new CombatNetwork.Request(false));
        assertEquals(Mode.SMART, CombatConfig.mode());
        // After the failed save the server sends the owner the old state, smart=true, so the
        // client's button reverts.
        assertEquals(List.of("from Player: Request[smart=false]", "to Player: State[smart=true, editable=true]"), PacketDistributor.SENT);
    }
}
