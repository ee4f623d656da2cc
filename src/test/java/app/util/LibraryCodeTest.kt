/*
 * Checks small helpers from app.util and two descriptor predicates against real platform and
 * kotlin-reflect data. The helpers cover app-op checks for this package and another one, wear
 * detection, and reading the process name under the JVM's real pid. The predicates are checked on
 * the kotlin-reflect return types of Box's two properties.
 */
package app.util

import android.os.Process
import app.descriptors.IsClassifierDescriptor
import app.descriptors.IsTypeAliasDescriptor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess
import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor
import kotlin.reflect.jvm.internal.impl.types.KotlinType

@RunWith(RobolectricTestRunner::class)
class LibraryCodeTest {
    @Test
    fun appOpsCheckOwnAndForeignPackage() {
        val context = RuntimeEnvironment.getApplication()
        // The same uid passes for its own package and fails for a package name that is not
        // installed.
        assertTrue(AppOpsChecker.isAppOpAllowed(Process.myUid(), context, context.packageName))
        assertFalse(AppOpsChecker.isAppOpAllowed(Process.myUid(), context, "com.example.other"))
    }

    @Test
    fun phoneIsNoWearDevice() {
        assertFalse(DeviceFeatures.isWearDevice(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun processNameIsReadFromProc() {
        // Sets Robolectric's pid to the JVM's real pid, so the reader finds this JVM's process,
        // whose name contains "java".
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        assertTrue(ProcessNameReader.getProcessName()!!.contains("java"))
    }

    class Box<T>(val value: T, val text: String)

    /** The descriptor-based type kotlin-reflect builds for a member's return type. */
    private fun returnKotlinType(name: String): KotlinType {
        val member = Box::class.members.first { it.name == name }
        /**
         * Walks up the member object's class chain to find a declared getDescriptor method that
         * takes no arguments. That method is then called reflectively to reach the
         * CallableDescriptor.
         */
        val getter = generateSequence<Class<*>>(member.javaClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }.first { it.name == "getDescriptor" && it.parameterCount == 0 }
        getter.isAccessible = true
        return (getter.invoke(member) as CallableDescriptor).returnType!!
    }

    @Test
    fun descriptorPredicates() {
        val plain = returnKotlinType("text")
        assertFalse(IsClassifierDescriptor(plain))
        assertFalse(IsTypeAliasDescriptor(plain))
        // value's return type is Box's type parameter T, while text's is String.
        val typeParameter = returnKotlinType("value")
        assertTrue(IsClassifierDescriptor(typeParameter))
        // a type parameter of a class, not of a type alias
        assertFalse(IsTypeAliasDescriptor(typeParameter))
    }
}
