package ac.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.Map;

/** New items in equipment slots. */
public record EquipmentUpdate(int sequenceId, Map<EquipmentSlot, EquipmentSnapshot> equipment) implements ClientEvent {
}
