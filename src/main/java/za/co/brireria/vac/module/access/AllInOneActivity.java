package za.co.brireria.vac.module.access;

/**
 * The single-screen vehicle check-in that DirectionActivity and CheckInDisclaimerActivity start when
 * Config.ALL_IN_ONE_ENABLED is set. No site setting sets that flag, so this is the vehicle check-in
 * screen under the name its callers use.
 */
public class AllInOneActivity extends CheckInVehicleActivity {
}
